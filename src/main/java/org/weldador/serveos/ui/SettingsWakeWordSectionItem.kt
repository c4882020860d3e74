/*
 * Renders the wake word settings block inside a lazy list item. The wake word and pop-over toggles
 * call MainActivity methods rather than vm.update, but the voice choice is saved through
 * vm.update. The pop-over controls appear only while s.wakeWord is on.
 */
package org.weldador.serveos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.sp
import org.weldador.serveos.LauncherViewModel
import org.weldador.serveos.MainActivity
import org.weldador.serveos.data.LauncherState
import org.weldador.serveos.designsystem.SO
import org.weldador.serveos.voice.AuroraVoicePicker

internal class SettingsWakeWordSectionItem(private val s: LauncherState, private val act: MainActivity, private val onClose: () -> Unit, private val vm: LauncherViewModel) {

    @Composable
    @Suppress("FunctionName")
    fun LazyItemScope.Content() {
        SettingsSection("Hey Aurora")
        Text("Say \"Hey Aurora\" to talk to your assistant. The wake word is detected on this phone by an offline engine. Nothing is recorded or uploaded. Android keeps its microphone indicator on while it listens.", color = SO.textSec, fontSize = 13.sp)
        Toggle("Listen for \"Hey Aurora\"", s.wakeWord) { v -> act.setWakeWord(v) }
        if (s.wakeWord) {
            Toggle("Pop up over other apps", s.popOver) { v -> act.setPopOver(v) }
            // The hint has three cases: pop-over is on and act.canPopOver() is true, pop-over is
            // on but that check fails, or pop-over is off.
            Text(
                if (s.popOver && act.canPopOver()) "Aurora opens on top of any app." else if (s.popOver) "Turn on \"Allow display over other apps\" for ServeOS to finish setup." else "Off: Aurora opens right away on the ServeOS home screen. In other apps you get a tap-to-talk alert.",
                color = SO.textSec, fontSize = 12.sp,
            )
        }
        // Settings close first. Then the assistantSignal counter goes up by one, a state change
        // that other code can watch.
        TextButton(onClick = { onClose(); act.assistantSignal.intValue++ }) { Text("Try it now") }
        // remember keeps this flag across recompositions, but it starts closed again whenever this
        // item leaves composition.
        val showVoices = remember { mutableStateOf(false) }
        TextButton(onClick = { showVoices.value = !showVoices.value }) { Text(if (showVoices.value) "Hide voices" else "Choose Aurora's voice") }
        if (showVoices.value) AuroraVoicePicker(act, s.auroraVoice) { n -> vm.update { it.copy(auroraVoice = n) } }
    }
}
