/*
 * Draws one app inside an open folder dialog, with its tile at 90% of the launcher icon size. A
 * tap removes the app while the shared editing flag is set and launches it otherwise, and a
 * long-press removes it in either mode.
 */
package org.weldador.serveos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import org.weldador.serveos.data.AppEntry
import org.weldador.serveos.data.LauncherState

internal class FolderDialogAppRow(
    private val state: LauncherState,
    private val onRemove: (AppEntry) -> Unit,
    private val onLaunch: (AppEntry) -> Unit,
    private val editing: MutableState<Boolean>,
) {
    @Composable
    fun Content(app: AppEntry) { // app rows — long-press an app to remove it from the folder
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Example: an iconSize of 64 scales to 57.6, and toInt truncates that to 57.
            AppTile(app, (state.iconSize * 0.9).toInt(), true,
                onClick = {
                    if (editing.value) onRemove(app)
                    else onLaunch(app)
                },
                onLong = { onRemove(app) })
            // The red caption appears only in edit mode, when a tap removes the app.
            if (editing.value) Text("Remove", color = Color(0xFFFF8A8A), fontSize = 11.sp)
        }
    }
}
