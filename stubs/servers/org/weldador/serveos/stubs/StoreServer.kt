// Stand-in for the Serve App Store's catalog and APK server, which can't be reached here: serves
// the catalog file of its folder at /catalog/store.json, with each APK's address, SHA-256 and size
// worked out from the file in its apks/ folder, and the APKs themselves at /apks/<name>.
package org.weldador.serveos.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

class StoreServer(private val folder: File) : LocalServer() {
    init {
        route("/catalog/store.json", ::catalog)
        route("/apks/", ::apk)
    }

    private fun catalog(ex: HttpExchange) {
        val root = JSONObject(File(folder, "catalog.json").readText())
        val apps = root.getJSONArray("apps")
        for (i in 0 until apps.length()) {
            val app = apps.getJSONObject(i)
            if (app.isNull("apk")) continue
            val file = File(folder, "apks/" + app.getString("apk"))
            app.put("apk", "$base/apks/${file.name}")
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) })
                .put("sizeMb", file.length() / 1_000_000.0)
        }
        ex.reply(200, root.toString())
    }

    private fun apk(ex: HttpExchange) {
        val file = File(folder, "apks/" + ex.requestURI.path.substringAfterLast('/'))
        if (!file.isFile) ex.reply(404, """{"error": "no such APK"}""")
        else ex.reply(200, file.readBytes(), "application/vnd.android.package-archive")
    }
}
