/*
 * Renders the Home screen settings block inside a lazy list item. Sliders and toggles show values
 * from the LauncherState given at construction, and each change is written back through vm.update
 * as a copied state. The page buttons call the view model's page methods directly.
 */
package org.weldador.serveos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import org.weldador.serveos.LauncherViewModel
import org.weldador.serveos.data.LauncherState

/** One item of the Settings list: the "Home screen" section. */
internal class SettingsHomeSectionItem(
    private val state: LauncherState,
    private val vm: LauncherViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsSection("Home screen")
        SettingsLabel("Grid columns: ${state.columns}")
        // With valueRange 3..6 and steps = 2, the slider snaps to four stops (3, 4, 5, 6), so
        // toInt gets whole column counts.
        Slider(
            value = state.columns.toFloat(), valueRange = 3f..6f, steps = 2,
            onValueChange = { value ->
                vm.update { st -> st.copy(columns = value.toInt()) }
            },
        )
    
        SettingsLabel("Icon size: ${state.iconSize}")
        // No steps are set, so the slider is continuous and toInt truncates. For example, 57.8
        // becomes 57.
        Slider(
            value = state.iconSize.toFloat(), valueRange = 40f..76f,
            onValueChange = { value ->
                vm.update { st -> st.copy(iconSize = value.toInt()) }
            },
        )
    
        Toggle("Show app labels", state.showLabels) { vm.update { st -> st.copy(showLabels = it) } }
        Toggle("ServeOS dock icons", state.themedDock) { vm.update { st -> st.copy(themedDock = it) } }
    
        // Pages
        SettingsLabel("Pages: ${state.pages.size} (plus the Serve Aurora page)")
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            TextButton(onClick = { vm.addPage() }) { Text("Add home page") }
            // Remove is offered only while more than one page exists, so the last home page cannot
            // be removed here.
            if (state.pages.size > 1) {
                TextButton(onClick = { vm.removePage(state.pages.lastIndex) }) { Text("Remove last page") }
            }
        }
    }
}
