/*
 * Renders the Widgets settings block: a heading, a short note and an add button. The button runs
 * the onAddWidget callback given to the constructor, so the caller decides what adding a widget
 * does.
 */
package org.weldador.serveos.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.weldador.serveos.designsystem.SO

/**
 * One item of the Settings list: the "Widgets" section.
 */
internal class SettingsWidgetsSectionItem(
    private val onAddWidget: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsSection("Widgets")
        Text(
            "Real Android widgets from your installed apps.",
            color = SO.textSec, fontSize = 13.sp,
        )
        // The callback is passed on unchanged, and this section keeps no state of its own.
        Button(onClick = onAddWidget, modifier = Modifier.padding(vertical = 6.dp)) {
            Text("Add a widget")
        }
    }
}
