// Starts the stand-in servers of stubs/ once, and points the app's remote addresses at them through
// the settings the app reads ("serveos.weather.*", "serveos.store.feed", "serveos.relay").
package org.weldador.serveos.stubs

import java.io.File
import java.nio.file.Files

object StubServers {
    val weather by lazy { WeatherServer() }
    /** The store serves a copy of stubs/store, so that a run may change its files. */
    val storeFolder: File by lazy { Files.createTempDirectory("store").toFile().also { File("stubs/store").copyRecursively(it) } }
    val store by lazy { StoreServer(storeFolder) }
    val relay by lazy { RelayServer() }

    fun start() {
        System.setProperty("serveos.weather.geocoding", weather.base)
        System.setProperty("serveos.weather.forecast", weather.base)
        System.setProperty("serveos.store.feed", store.base + "/catalog/store.json")
        System.setProperty("serveos.relay", relay.base + "/aurora/ask")
    }
}
