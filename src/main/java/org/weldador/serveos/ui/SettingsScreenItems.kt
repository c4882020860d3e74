/*
 * Renders the Appearance block of the settings list as lazy-item content, reading current values
 * from LauncherState and writing choice and toggle changes back through model.update with a copied
 * state. The name field works differently: typing only changes the caller-held MutableState, and
 * the text reaches the state only when Save is pressed.
 */
package org.weldador.serveos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.weldador.serveos.LauncherViewModel
import org.weldador.serveos.MainActivity
import org.weldador.serveos.data.LauncherState
import org.weldador.serveos.designsystem.SO

/** Appearance section of the settings list. */
internal class SettingsScreenItems(
    private val state: LauncherState,
    private val model: LauncherViewModel,
    private val activity: MainActivity,
    private val name: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
    SettingsSection("Appearance")
    SettingsLabel("Accent color")
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // There is one swatch per accent entry, identified by its index, so adding an accent to
        // SO.accents adds a swatch.
        items(SO.accents.size) { index ->
            AccentSwatchItem(index, state, model)
        }
    }
    SettingsLabel("Wallpaper")
    // The current selection comes from state.wallpaper, and the picked value replaces only that
    // field through copy.
    Choice(
        listOf(
            "serveos" to "ServeOS planet",
            "glow" to "ServeOS glow",
            "midnight" to "Midnight",
            "system" to "Device wallpaper",
        ),
        state.wallpaper,
    ) { model.update { s -> s.copy(wallpaper = it) } }
    // The activity handles this directly, so LauncherState is not changed here.
    Button(
        onClick = { activity.applyServeWallpaper() },
        modifier = Modifier.padding(top = 4.dp),
    ) { Text("Set ServeOS as device wallpaper") }
    Text(
        "Also shows behind Android's recent apps screen.",
        color = SO.textSec,
        fontSize = 12.sp,
    )
    TextButton(onClick = { activity.pickWallpaper() }) { Text("+ Custom wallpaper") }
    SettingsLabel("Clock style")
    Choice(
        listOf("digital" to "Thin", "bold" to "Bold", "minimal" to "Minimal"),
        state.clockStyle,
    ) { model.update { s -> s.copy(clockStyle = it) } }
    Toggle("24-hour clock", state.use24h) { model.update { s -> s.copy(use24h = it) } }
    Toggle("Show seconds", state.showSeconds) { model.update { s -> s.copy(showSeconds = it) } }
    // Edits stay in the name holder until Save is pressed, so leaving without saving leaves
    // greetingName unchanged.
    OutlinedTextField(
        value = name.value,
        onValueChange = { name.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Your name") },
        singleLine = true,
    )
    // Trimming drops surrounding spaces, so "  hi  " is saved as "hi" and an all-blank entry is
    // saved as an empty string.
    TextButton(onClick = { model.update { s -> s.copy(greetingName = name.value.trim()) } }) { Text("Save") }
    }
}
