package org.weldador.serveos.ui

import android.appwidget.AppWidgetProviderInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.weldador.serveos.LauncherViewModel
import org.weldador.serveos.MainActivity
import org.weldador.serveos.data.LauncherState
import org.weldador.serveos.designsystem.SO

/** Launcher settings, including the list of placed widgets. */
@Composable
fun SettingsScreen(
    vm: LauncherViewModel,
    act: MainActivity,
    s: LauncherState,
    canExpand: Boolean,
    onAddWidget: () -> Unit,
    onClose: () -> Unit,
) {
    // The city picker edits this local draft, which is persisted only by "Save & refresh". Keying
    // on the stored city throws the draft away and reloads it whenever the saved value changes.
    var weatherCity by remember(s.weatherCity) { mutableStateOf(s.weatherCity) }
    // Every keystroke is saved at once. Keying on the stored name resets the field only when that
    // stored name itself changes.
    var name by remember(s.greetingName) { mutableStateOf(s.greetingName) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        SpaceBackground(intensity = 0.78f)
        LazyColumn(
            modifier = Modifier.fillMaxSize().systemBarsPadding()
                .padding(horizontal = 16.dp),
        ) {
            item {
                Row(Modifier.fillMaxWidth().padding(top = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Settings", color = Color.White,
                        fontSize = 30.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f))
                    TextButton(onClick = onClose) { Text("Close") }
                }
            }

            item {
                Section2("Default launcher")
                Text(
                    "Set this launcher as your default Home app to use the foyer as your HOME.",
                    color = Color(Color.White.copy(alpha = 0.6f).value),
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(6.dp))
                // Disabled whenever canExpand is false, including when the launcher is already
                // default.
                FilledTonalButton(onClick = { act.requestHomeRole() }, enabled = canExpand) {
                    Text(if (s.isDefaultLauncher) "Already default" else "Make it your home screen")
                }
            }

            item {
                Section2("Greeting")
                Label2("Your name (shown on the home clock)")
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it; vm.saveGreetingName(it) },
                    singleLine = true,
                    placeholder = { Text("Enter your name") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            item {
                Section2("Background image")
                Toggle("Show background image", s.wallpaperVisible) {
                    vm.setWallpaperVisible(it)
                }
            }

            item {
                Section2("Widgets")
                FilledTonalButton(
                    onClick = onAddWidget,
                    modifier = Modifier.padding(vertical = 2.dp),
                ) { Text("Add widget") }
            }

            // Each widget's id is its LazyColumn key, so row state follows the widget when the
            // list changes. Compose throws on duplicate keys, so ids must be unique within
            // s.widgets.
            items(s.widgets, key = { it.id }) { entry ->
                WidgetRow(entry, act, vm)
            }

            item {
                Section2("Weather")
                Label2("Enable weather")
                Toggle("Show weather", s.weatherVisible) {
                    vm.setWeatherVisible(it)
                }
            }

            item {
                // Shown only while weather is on and fine location is missing. After the
                // permission request, settings close.
                if (s.weatherVisible && !act.fineLocationGranted) {
                    TextButton(onClick = {
                        act.requestFineLocation()
                        onClose()
                    }) { Text("Allow location") }
                }
            }

            item {
                Section2("Clear image cache")
                FilledTonalButton(onClick = { act.clearImageCache() }) { Text("Clear cache") }
            }

            item {
                // The item stays in the list while weather is hidden and just renders nothing.
                if (s.weatherVisible) {
                    val cities = listOf(
                        "auto" to "Auto (GPS)", "belfast" to "Belfast",
                        "london" to "London", "dublin" to "Dublin", "york" to "York",
                    )
                    Label2("City")
                    Choice(cities, weatherCity, onPick = { weatherCity = it })
                    Spacer(Modifier.height(4.dp))
                    // The draft city is saved together with the current night theme, then a forced
                    // refresh runs so the new city takes effect now.
                    TextButton(onClick = {
                        vm.saveWeatherSettings(weatherCity, s.nightTheme)
                        vm.refreshWeather(force = true)
                    }) { Text("Save & refresh") }
                }
            }

            item {
                if (s.weatherVisible) {
                    Label2("Night icons")
                    Toggle("Night theme", s.nightTheme) { vm.setNightTheme(it) }
                }
            }

            item { Spacer(Modifier.height(48.dp)) }
        }
    }
}

/**
 * Full-screen list of installed widget providers. Tapping a row hands its AppWidgetProviderInfo to
 * onPicked. Closing is left to the caller.
 */
@Composable
fun WidgetPicker(
    act: MainActivity,
    onPicked: (AppWidgetProviderInfo) -> Unit,
    onClose: () -> Unit,
) {
    // Installed providers are queried once and kept for this composition
    val providers = remember { act.installedWidgets() }
    Box(Modifier.fillMaxSize().background(Color(0xF7071329))) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().systemBarsPadding()
                .padding(horizontal = 16.dp),
        ) {
            item {
                Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Add widget", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Button(onClick = onClose) { Text("Close") }
                }
                // With no providers, only the header and this message show.
                if (providers.isEmpty()) {
                    Text(
                        "No widgets available right now.\nTry a proper home screen.",
                        color = Color(Color.White.copy(alpha = 0.7f).value),
                        fontSize = 13.sp,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    )
                }
            }
            // Rows are keyed by index, which holds because the provider list is fixed for this
            // composition.
            items(providers.size) { idx ->
                val info = providers[idx]
                // The label is reloaded from PackageManager each time the row recomposes.
                val label = info.loadLabel(act.packageManager)
                Row(
                    Modifier.fillMaxWidth()
                        .clickable(enabled = true) {
                            onPicked(info)
                        }
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        label, color = Color.White, fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
                    )
                    Text("›", color = SO.light, fontSize = 16.sp)
                }
                HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
            }
        }
    }
}

@Composable
private fun Section2(text: String) {
    // Section titles are uppercased here, so callers pass them in normal case.
    Text(
        text.uppercase(),
        color = SO.light,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 2.sp,
        modifier = Modifier.padding(top = 22.dp, bottom = 6.dp),
    )
}

@Composable
private fun Label2(text: String) {
    Text(text, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
}

@Composable
private fun Toggle(label: String, value: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White, modifier = Modifier.weight(1f))
        Switch(checked = value, onCheckedChange = onChange)
    }
}

@Composable
private fun Choice(options: List<Pair<String, String>>, value: String, onPick: (String) -> Unit) {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(options) { (key, label) ->
            val sel = key == value
            Box(
                Modifier.clip(RoundedCornerShape(50))
                    .background(if (sel) SO.light else Color.White.copy(alpha = 0.1f))
                    .clickable { onPick(key) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) { Text(label, color = if (sel) Color.Black else Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp) }
        }
    }
}
