package org.weldador.serveos.store

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.weldador.serveos.MainActivity
import org.weldador.serveos.integrations.Ecosystem

/** The Serve App Store: its catalog, the installed versions and the install flow. */
object AppStore {
    sealed class Result {
        object Ok : Result()
        data class Failed(val reason: String) : Result()
    }

    /** The catalog known without the network: one listing per service, none installable yet. */
    fun builtIn(): List<StoreApp> = Ecosystem.services.map {
        StoreApp(it.id, it.name, it.pkg.orEmpty(), it.desc, null, 0L, null, null, null, it.logo)
    }

    /** The catalog that UpdateChecker reads, or [builtIn] when it can't be fetched. */
    suspend fun load(): List<StoreApp> = withContext(Dispatchers.IO) {
        try {
            val arr = JSONObject(UpdateChecker.feedText()).getJSONArray("apps")
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                fun str(k: String) = if (o.isNull(k)) null else o.getString(k).ifBlank { null }
                val id = o.getString("id")
                StoreApp(
                    id, o.getString("name"), o.getString("pkg"), o.optString("desc"),
                    str("version"), o.optLong("versionCode", 0L), str("apk"), str("sha256"),
                    if (o.isNull("sizeMb")) null else o.getDouble("sizeMb"),
                    Ecosystem.services.firstOrNull { it.id == id }?.logo,
                )
            }
        } catch (_: Exception) {
            builtIn()
        }
    }

    /** The installed versionCode of [pkg], or null when it isn't installed. */
    fun installedVersion(ctx: Context, pkg: String): Long? = UpdateChecker.installedCode(ctx, pkg)

    /**
     * Downloads app.apk, checks its SHA-256 against app.sha256, then hands it to Android's package
     * installer and waits for its answer.
     */
    suspend fun installApp(
        act: MainActivity, app: StoreApp,
        onProgress: (Float) -> Unit, onStatus: (String) -> Unit, onDone: (Result) -> Unit,
    ) {
        val file = File(act.cacheDir, "${app.id}.apk")
        val result = try {
            onStatus("Downloading…")
            withContext(Dispatchers.IO) { download(app.apk ?: error("no APK is offered"), file, onProgress) }
            val sum = withContext(Dispatchers.IO) { sha256(file) }
            if (!sum.equals(app.sha256, ignoreCase = true)) Result.Failed("checksum mismatch, got $sum")
            else {
                onStatus("Waiting for Android's installer…")
                commit(act, file, app.pkg)
            }
        } catch (e: Exception) {
            Result.Failed(e.message ?: e.toString())
        } finally {
            file.delete()
        }
        onDone(result)
    }

    private fun download(url: String, file: File, onProgress: (Float) -> Unit) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000; conn.readTimeout = 30_000
        try {
            val total = conn.contentLengthLong
            conn.inputStream.use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        if (total > 0) onProgress(done.toFloat() / total)
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Writes the APK into an installer session and waits for the installer's final status. */
    private suspend fun commit(ctx: Context, file: File, pkg: String): Result {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(pkg)
        val id = installer.createSession(params)
        val action = "${ctx.packageName}.INSTALL_STATUS_$id"
        val status = CompletableDeferred<Result>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                when (val st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                    // The user confirms the install in the system's own screen.
                    PackageInstaller.STATUS_PENDING_USER_ACTION ->
                        @Suppress("DEPRECATION") i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                            ?.let { c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    PackageInstaller.STATUS_SUCCESS -> status.complete(Result.Ok)
                    else -> status.complete(Result.Failed(i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "installer status $st"))
                }
            }
        }
        ContextCompat.registerReceiver(ctx, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
        try {
            withContext(Dispatchers.IO) {
                installer.openSession(id).use { session ->
                    session.openWrite("base.apk", 0, file.length()).use { out ->
                        file.inputStream().use { it.copyTo(out) }
                        session.fsync(out)
                    }
                    val sender = PendingIntent.getBroadcast(
                        ctx, id, Intent(action).setPackage(ctx.packageName),
                        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ).intentSender
                    session.commit(sender)
                }
            }
            return status.await()
        } finally {
            ctx.unregisterReceiver(receiver)
        }
    }
}

/** A store row's tile: the app's logo, else its initial. */
@Composable
fun AppStoreTileContent(app: StoreApp) {
    if (app.logo != null) Image(painterResource(app.logo), app.name, Modifier.fillMaxSize())
    else Text(app.name.take(1), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
}
