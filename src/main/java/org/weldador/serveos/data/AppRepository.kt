/*
 * Keeps the list of launchable apps for the current user in a StateFlow. start registers for
 * package changes and loads once, and every package event rebuilds the whole list on a background
 * scope. Each rebuild replaces the list in one assignment, so readers see the old list or the new
 * one, never a partial one. launch starts an app's main activity and reports failure as false
 * instead of throwing.
 */
package org.weldador.serveos.data

import android.content.Context
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppRepository(private val ctx: Context) {
    private val launcherApps = ctx.getSystemService(LauncherApps::class.java)
    private val user = Process.myUserHandle()
    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _apps = MutableStateFlow<List<AppEntry>>(emptyList())
    val apps: StateFlow<List<AppEntry>> = _apps

    /**
     * Every event rebuilds everything; the package names and user passed in are ignored.
     */
    private val callback = object : LauncherApps.Callback() {
        override fun onPackageRemoved(p: String?, u: UserHandle?) { refresh() }
        override fun onPackageAdded(p: String?, u: UserHandle?) { refresh() }
        override fun onPackageChanged(p: String?, u: UserHandle?) { refresh() }
        override fun onPackagesAvailable(p: Array<String>?, u: UserHandle?, r: Boolean) { refresh() }
        override fun onPackagesUnavailable(p: Array<String>?, u: UserHandle?, r: Boolean) { refresh() }
    }

    fun start() {
        // Registration failures are ignored; the list then loads once and does not follow package
        // changes.
        try { launcherApps.registerCallback(callback, Handler(Looper.getMainLooper())) } catch (_: Exception) {}
        refresh()
    }

    fun stop() {
        try { launcherApps.unregisterCallback(callback) } catch (_: Exception) {}
    }

    fun refresh() {
        scope.launch {
            val density = ctx.resources.displayMetrics.density
            val list = try {
                // Icons are drawn at 64 dp: density 2.75 gives 176 px squares.
                val px = (64f * density).toInt()
                launcherApps.getActivityList(null, user)
                    .mapNotNull { info ->
                        // Skip this launcher's own activities
                        if (info.componentName.packageName == ctx.packageName) null
                        else AppEntry(
                            key = "${info.componentName.packageName}/${info.componentName.className}",
                            label = info.label?.toString() ?: info.componentName.packageName,
                            pkg = info.componentName.packageName,
                            component = info.componentName,
                            icon = info.getBadgedIcon(0).toBitmap(px, px).asImageBitmap(),
                            category = info.applicationInfo.category,
                        )
                    }
                    .sortedBy { it.label.lowercase() }
            } catch (_: Exception) { emptyList() }
            // On any failure the list becomes empty rather than keeping the previous one.
            _apps.value = list
        }
    }

    /** Launch an app, optionally with source [bounds]. Returns false if the launch fails. */
    fun launch(app: AppEntry, bounds: Rect? = null): Boolean = try {
        launcherApps.startMainActivity(app.component, user, bounds, null)
        true
    } catch (_: Exception) {
        false
    }
}
