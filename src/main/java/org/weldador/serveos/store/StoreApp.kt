package org.weldador.serveos.store

/**
 * An app listed in the Serve App Store catalog.
 */
data class StoreApp(
    val id: String,
    val name: String,
    val pkg: String,           // android package
    val desc: String,
    val version: String?,
    val versionCode: Long,
    val apk: String?,
    val sha256: String?,
    val sizeMb: Double?,
    val logo: Int?,
)
