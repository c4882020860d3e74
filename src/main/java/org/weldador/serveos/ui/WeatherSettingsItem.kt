/*
 * Draws the weather section of settings. The toggle writes weatherEnabled to the state at once.
 * The city field only edits cityState, a MutableState the caller owns, so typing changes nothing
 * stored until a button copies the text into weatherCity through viewModel.update.
 */
package org.weldador.serveos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import org.weldador.serveos.LauncherViewModel
import org.weldador.serveos.data.LauncherState
import org.weldador.serveos.designsystem.SO

@Composable
internal fun WeatherSettingsItem(state: LauncherState, viewModel: LauncherViewModel, cityState: MutableState<String>) {
                        SettingsSection("Weather")
                        Toggle("Show weather on the home screen", state.weatherEnabled) { v ->
                            viewModel.update { it.copy(weatherEnabled = v) }
                        }
                        Text("Uses Open-Meteo with only the city name. Default is Aurora, Colorado.", color = SO.textSec, fontSize = 13.sp)
                        OutlinedTextField(value = cityState.value, onValueChange = { cityState.value = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Weather city") })
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            // The text is trimmed before it is stored, so "  Denver " is saved as
                            // "Denver"; a field holding only spaces saves an empty string, the
                            // same value the other button stores.
                            TextButton(onClick = { viewModel.update { it.copy(weatherCity = cityState.value.trim()) } }) { Text("Save weather") }
                            // Clears the field and the stored city together, so the text box and
                            // the state stay in step.
                            TextButton(onClick = { cityState.value = ""; viewModel.update { it.copy(weatherCity = "") } }) { Text("Use Aurora") }
                        }
}
