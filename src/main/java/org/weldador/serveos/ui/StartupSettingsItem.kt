/*
 * Draws the startup section of settings. Each toggle or choice shows one field of the current
 * LauncherState, and a change passes viewModel.update a copy of the state with only that field
 * replaced. The preview button hands control to the activity to replay the intro.
 */
package org.weldador.serveos.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.weldador.serveos.LauncherViewModel
import org.weldador.serveos.MainActivity
import org.weldador.serveos.data.LauncherState
import org.weldador.serveos.designsystem.SO

@Composable
internal fun StartupSettingsItem(state: LauncherState, viewModel: LauncherViewModel, onClose: () -> Unit, activity: MainActivity) {
                SettingsSection("Startup experience")
                Text("Plays inside ServeOS only. It does not change your phone's own boot animation.", color = SO.textSec, fontSize = 13.sp)
                Toggle("Startup animation", state.startupEnabled) { v -> viewModel.update { it.copy(startupEnabled = v) } }
                SettingsLabel("Style")
                // The style is stored as the key string ("standard", "reduced" or "static"), not
                // as the label shown.
                Choice(listOf("standard" to "Standard", "reduced" to "Reduced motion", "static" to "Static logo"), state.startupStyle) { v -> viewModel.update { it.copy(startupStyle = v) } }
                SettingsLabel("Introduction length")
                // The duration is an Int in milliseconds but the choice keys are strings, so the
                // current value is turned into text to match a key and the picked key is parsed
                // back; picking Long passes "7000", which is stored as 7000.
                Choice(listOf("3500" to "Short", "5000" to "Standard", "7000" to "Long"), state.startupDurationMs.toString()) { v -> viewModel.update { it.copy(startupDurationMs = v.toInt()) } }
                Toggle("Show Serve Aurora branding", state.startupBranding) { v -> viewModel.update { it.copy(startupBranding = v) } }
                Toggle("Show welcome message", state.startupWelcome) { v -> viewModel.update { it.copy(startupWelcome = v) } }
                Toggle("Startup sound", state.startupSound) { v -> viewModel.update { it.copy(startupSound = v) } }
                Toggle("Play intro after the phone restarts", state.introOnBoot) { v -> viewModel.update { it.copy(introOnBoot = v) } }
                // onClose runs before activity.replayIntro, so the settings are dismissed first
                // and the intro plays after.
                Button(onClick = { onClose(); activity.replayIntro() }, modifier = Modifier.padding(top = 6.dp)) { Text("Preview startup animation") }
}
