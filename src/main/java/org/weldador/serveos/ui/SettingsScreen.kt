/*
 * Renders the launcher's settings screen, a picker for installed widgets, and the small controls
 * the settings sections share. SettingsScreen draws a snapshot of LauncherState as one scrolling
 * list: a header, then section objects drawn through their Content() in receiver scope, then one
 * row per placed widget between the widget and gesture sections. Edits go through the view model,
 * the activity or callbacks, and the screen redraws when a new state arrives. WidgetPicker queries
 * providers once and returns the chosen one through onPicked. Toggle and Choice hold no state, so
 * the caller must feed back the value it receives.
 */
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import org.weldador.serveos.data.WidgetEntry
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
    // The city field edits this local draft, which is persisted only by "Save weather". Keying on
    // the stored city throws the draft away and reloads it whenever the saved value changes.
    val weatherCity = remember(s.weatherCity) { mutableStateOf(s.weatherCity) }
    // The name field is saved by its Save button. Keying on the stored name resets the field only
    // when that stored name itself changes.
    val name = remember(s.greetingName) { mutableStateOf(s.greetingName) }
    // Box paints its children in order, so the background is drawn first and the list scrolls over
    // it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        SpaceBackground(darken = 0.78f)
        // systemBarsPadding keeps the first and last items clear of the status and navigation
        // bars.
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
            // The name draft is handed to this section, so the section edits the same state that
            // is reset when the stored name changes.
            item { with(SettingsScreenItems(s, vm, act, name)) { Content() } }
            item { with(SettingsHomeSectionItem(s, vm)) { Content() } }
            item { with(SettingsWidgetsSectionItem(onAddWidget)) { Content() } }

            // Keying rows by widget id keeps each row's composition tied to its widget when one is
            // removed or the list shifts; LazyColumn rejects duplicate keys, so ids must be
            // unique.
            items(s.widgets, key = { it.id }) { entry ->
                WidgetRow(entry, act, vm)
            }
            item { with(SettingsGesturesSectionItem(s, vm)) { Content() } }
            item { with(SettingsWakeWordSectionItem(s, act, onClose, vm)) { Content() } }
            item { StartupSettingsItem(s, vm, onClose, act) }
            // Receives the city draft rather than s.weatherCity, so typing does not change state
            // until the section saves it.
            item { WeatherSettingsItem(s, vm, weatherCity) }
            item { SearchPrivacyItem(s, vm) }
            // canExpand is true while another app holds the home role.
            item { HomeAppItem(!canExpand, act, s, vm) }

            // Trailing space lets the last section scroll above the bottom edge.
            item { Spacer(Modifier.height(48.dp)) }
        }
    }
}

/** A placed widget's row: its height, with grow, shrink and remove. */
@Composable
fun WidgetRow(entry: WidgetEntry, act: MainActivity, vm: LauncherViewModel) {
    // The label takes weight 1f, so it absorbs spare width and the three buttons stay at the row's
    // end.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Widget ${entry.id} · ${entry.heightDp} dp", color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // Handlers are rebuilt from the current entry on each recomposition, so each click works
        // from the height shown in the label.
        TextButton(onClick = GrowWidgetHeightClick(vm, entry)) { Text("Taller") }
        TextButton(onClick = ShrinkWidgetHeightClick(vm, entry)) { Text("Shorter") }
        TextButton(onClick = RemoveWidgetClick(act, entry)) { Text("Remove") }
    }
}

/**
 * Full-screen list of installed widget providers; a tap passes that provider to onPicked, and
 * Close calls onClose.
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
                // The empty-state message sits inside the header item, so the title and Close
                // button still show when no providers are returned.
                if (providers.isEmpty()) {
                    Text(
                        "No widgets available right now.\nTry a proper home screen.",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 13.sp,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    )
                }
            }
            // Rows are addressed by index; WidgetPickerItemContent returns a function that is
            // called with this item scope and the index, and a divider follows each row, the last
            // one included.
            items(providers.size) { idx ->
                WidgetPickerItemContent(providers, act, onPicked)(this, idx)
                HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
            }
        }
    }
}

/**
 * Section header in upper case with wide letter spacing and extra top padding to separate groups.
 */
@Composable
internal fun SettingsSection(text: String) {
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
internal fun SettingsLabel(text: String) {
    Text(text, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
}

/**
 * The switch shows value as given; if the caller does not update value from onChange, the switch
 * returns to its old position on the next recomposition.
 */
@Composable
internal fun Toggle(label: String, value: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White, modifier = Modifier.weight(1f))
        Switch(checked = value, onCheckedChange = onChange)
    }
}

/**
 * Row of pill chips built from (key, label) pairs; the chip whose key equals value is highlighted,
 * and a tap reports its key. If value matches no key, no chip is highlighted, and duplicate keys
 * highlight together.
 */
@Composable
internal fun Choice(options: List<Pair<String, String>>, value: String, onPick: (String) -> Unit) {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each pair is destructured so the key drives selection and the click, while only the
        // label is displayed.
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
