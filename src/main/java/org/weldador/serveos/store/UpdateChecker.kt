package org.weldador.serveos.store

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Background update checker for the on-device Serve App Store.
 *
 * Periodically fetches the catalog, compares each Store app's versionCode to
 * what is installed, and posts a system notification when an update is
 * available. Tapping the notification opens that app's store page; the checker
 * itself never installs anything.
 */
object UpdateChecker {
    /** The catalog feed; the "serveos.store.feed" setting points it elsewhere. */
    private val FEED get() = System.getProperty("serveos.store.feed") ?: "https://updates.example/catalog/store.json"
    private const val CHANNEL = "serve_updates"

    /** Register the periodic job once. Safe to call repeatedly (KEEP). */
    fun schedule(ctx: Context) {
        val req = PeriodicWorkRequest.Builder(UpdateWorker::class.java, 6, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already-queued job untouched, so interval or constraint changes need the
        // unique work cancelled first.
        WorkManager.getInstance(ctx)
            .enqueueUniquePeriodicWork("serve-updates", ExistingPeriodicWorkPolicy.KEEP, req)
    }

    internal fun installedCode(ctx: Context, pkg: String): Long? = try {
        val pi = ctx.packageManager.getPackageInfo(pkg, 0)
        // longVersionCode on API 28+ includes the major version; older releases only expose the
        // int versionCode.
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    } catch (e: Exception) { null }

    /** The catalog feed's text; throws when it can't be fetched. */
    internal fun feedText(): String {
        val conn = URL(FEED).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000; conn.readTimeout = 15_000
        return try { conn.inputStream.bufferedReader().readText() } finally { conn.disconnect() }
    }

    /** Fetch the catalog, diff against installed versions, notify on new updates. */
    suspend fun check(ctx: Context) = withContext(Dispatchers.IO) {
        val prefs = ctx.getSharedPreferences("serve_updates", Context.MODE_PRIVATE)
        // Checks run unless "enabled" was set to false.
        if (!prefs.getBoolean("enabled", true)) return@withContext
        val text = try { feedText() } catch (e: Exception) { return@withContext } // offline/unreachable -> quiet
        // Malformed JSON or a missing "apps" array also ends the run silently.
        val arr = try { JSONObject(text).getJSONArray("apps") } catch (e: Exception) { return@withContext }

        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT))

        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val pkg = o.optString("pkg")
            val remote = o.optLong("versionCode", 0L)
            val id = o.optString("id")
            // Entries with no package or a missing or non-positive versionCode are ignored.
            if (pkg.isBlank() || remote <= 0L) continue
            val instCode = installedCode(ctx, pkg) ?: continue // not installed -> skip
            if (remote <= instCode) continue
            // One key per package and versionCode, so each version notifies once and a higher
            // versionCode notifies again.
            val key = "$pkg:$remote"
            if (prefs.getBoolean(key, false)) continue // already notified this version
            val url = "https://updates.example/appstore/$id/"
            // pkg.hashCode() as request code and notification id keeps one notification per
            // package; a newer version replaces the older one.
            val pi = PendingIntent.getActivity(ctx, pkg.hashCode(),
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val notif = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("${o.optString("name")} ${o.optString("version")} is available")
                .setContentText("Tap to update from the Serve App Store")
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            // The key is saved only after notify succeeds with notifications enabled (notify drops
            // them silently when they are off), so a version blocked by denied notifications is
            // retried next run.
            try { nm.notify(pkg.hashCode(), notif); if (nm.areNotificationsEnabled()) prefs.edit().putBoolean(key, true).apply() }
            catch (e: SecurityException) { /* notifications denied */ }
        }
    }
}
