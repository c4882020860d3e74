/*
 * Renders one row of the App Store list, showing the item at index i with its tile, name,
 * description, a status or version line, an optional progress bar and an action button. The
 * installed version comes from AppStore.installedVersion and is compared with the item's
 * versionCode to choose the button label. Pressing Get or Update starts AppStore.installApp in the
 * caller's scope. Its callbacks write into the shared progress and status maps, keyed by app id,
 * so the row updates as those maps change. A successful install bumps the refresh counter, which
 * forces the installed version to be read again.
 */
package org.weldador.serveos.store

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.weldador.serveos.MainActivity
import org.weldador.serveos.designsystem.SO
import org.weldador.serveos.ui.Tile3D

/** Lazy-list item body for the App Store list. */
@Composable
internal fun AppStoreItemContent(
    items: List<StoreApp>,
    focus: String,
    refresh: MutableState<Int>,
    act: MainActivity,
    progress: SnapshotStateMap<String, Float>,
    scope: CoroutineScope,
    status: SnapshotStateMap<String, String>,
    i: Int,
) {
    val app = items[i]
    // Re-read the installed version whenever the package or the refresh counter changes
    val installedCode: Long? = remember(app.pkg, refresh.value) { AppStore.installedVersion(act, app.pkg) }
    // An update needs the app installed, an APK on offer and a newer store versionCode. For
    // example, installed 3 with store 5 gives Update, while installed 5 with store 5 does not.
    val hasUpdate = installedCode != null && app.apk != null && app.versionCode > installedCode
    val isFocus = app.id == focus
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(SO.deep.copy(alpha = 0.9f))
            .border(
                if (isFocus) 2.dp else 1.dp,
                Brush.horizontalGradient(
                    listOf(
                        SO.cyan.copy(alpha = if (isFocus) 1f else 0.6f),
                        SO.electric.copy(alpha = 0.25f),
                    ),
                ),
                RoundedCornerShape(18.dp),
            )
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Tile3D(56.dp, 14.dp) { AppStoreTileContent(app) }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(app.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(app.desc, color = SO.textSec, fontSize = 12.sp, maxLines = 2)
            // Items without an APK show a fixed in-development line. Otherwise version and size
            // are joined: version "1.2" with sizeMb 3.456 gives "v1.2 · 3.5 MB", and if both are
            // null the line is empty.
            val line = if (app.apk == null) {
                "Android version in development"
            } else {
                listOfNotNull(
                    app.version?.let { "v$it" },
                    app.sizeMb?.let { "%.1f MB".format(it) },
                ).joinToString(" · ")
            }
            val stat = status[app.id]
            // A status message for this id, when present, takes the place of the version line.
            Text(stat ?: line, color = if (app.apk == null) SO.textSec.copy(alpha = 0.7f) else SO.light, fontSize = 11.sp)
            val pct = progress[app.id]
            // The bar shows only while this id has a progress entry, and the completion callback
            // removes that entry.
            if (pct != null) {
                LinearProgressIndicator(progress = { pct }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
            }
        }
        Spacer(Modifier.width(8.dp))
        // Branch order matters here. An installed app with no newer version gives Open, an
        // available update comes before Get, and items with no APK fall through to Soon.
        val label = when {
            installedCode != null && !hasUpdate -> "Open"
            hasUpdate -> "Update"
            app.apk != null -> "Get"
            else -> "Soon"
        }
        Text(
            label,
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(if (label == "Soon") SO.secondary else SO.electric)
                .clickable(enabled = label != "Soon" && progress[app.id] == null) {
                    if (label == "Open") act.launchApp(app.name, null, app.id)
                    else if (label != "Soon") {
                        scope.launch {
                            // The status is set before the install call so the row shows feedback
                            // at once.
                            status[app.id] = "Queued…"
                            // On completion both map entries for this id are cleared, then the
                            // status is set to a success message or to the failure reason cut to
                            // 70 characters. Any result that is not Ok is handled as Failed.
                            AppStore.installApp(
                                act, app, onProgress = { p -> progress[app.id] = p },
                                onStatus = { status[app.id] = it },
                            ) { result ->
                                status.remove(app.id); progress.remove(app.id)
                                // A new install re-reads the installed version, so the button turns to Open.
                                if (result is AppStore.Result.Ok) refresh.value++
                                status[app.id] = if (result is AppStore.Result.Ok) "Installed · open it below"
                                else "Failed: ${(result as AppStore.Result.Failed).reason.take(70)}"
                            }
                        }
                    }
                }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
