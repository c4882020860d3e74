/*
 * Renders one cell of the launcher's root grid from its string key. Keys with FOLDER_PREFIX name a
 * folder by the id after the prefix, and other keys are looked up as apps. Taps and long-presses
 * only write shared state or launch, so opening a folder or a menu happens wherever that state is
 * read.
 */
package org.weldador.serveos.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.weldador.serveos.FOLDER_PREFIX
import org.weldador.serveos.LauncherViewModel
import org.weldador.serveos.data.AppEntry
import org.weldador.serveos.data.LauncherState

internal class LauncherRootCell(
    private val byKey: Map<String, AppEntry>,
    private val state: State<LauncherState>,
    private val openFolder: MutableState<String?>,
    private val folderMenu: MutableState<String?>,
    private val model: LauncherViewModel,
    private val menuKey: MutableState<String?>
) {
    @Composable
    fun Content(key: String) {
        when {
            key.startsWith(FOLDER_PREFIX) -> {
                // A folder id missing from state draws nothing, so stale keys leave an empty cell.
                val f = state.value.folders[key.removePrefix(FOLDER_PREFIX)]
                if (f != null) FolderTile(f, byKey, state.value.iconSize, state.value.showLabels, onClick = { openFolder.value = f.id }, onLong = { folderMenu.value = f.id })
            }
            else -> byKey[key]?.let { entry -> AppTile(entry, state.value.iconSize, state.value.showLabels, onClick = { launchApp(model, entry) }, onLong = { menuKey.value = key }) }
        }
    }
}
