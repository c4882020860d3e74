/*
 * Shows the text for the voice picker button. It reads the shared showVoices state, so the text
 * switches between hiding and choosing whenever that state changes.
 */
package org.weldador.serveos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsVoicesLabel(private val showVoices: MutableState<Boolean>) {

    @Composable
    @Suppress("FunctionName")
    fun RowScope.Content() {
        Text(if (showVoices.value) "Hide voices" else "Choose Aurora's voice")
    }
}
