/*
 * Renders the gesture settings rows inside a lazy list item. Each row shows the current value from
 * the LauncherState snapshot `s`. A change is written back through vm.update, which gets a copy of
 * the state with only that field replaced.
 */
package org.weldador.serveos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.weldador.serveos.LauncherViewModel
import org.weldador.serveos.data.LauncherState

internal class SettingsGesturesSectionItem(private val s: LauncherState, private val vm: LauncherViewModel) {

    @Composable
    @Suppress("FunctionName")
    fun LazyItemScope.Content() {
        SettingsSection("Gestures")
        SettingsLabel("Swipe up")
        Choice(listOf("drawer" to "App drawer", "search" to "ServeAI search", "none" to "Nothing"), s.swipeUp) { v -> vm.update { it.copy(swipeUp = v) } }
        SettingsLabel("Swipe down")
        // Swipe down lists its options in a different order from swipe up, and it adds a settings
        // target.
        Choice(listOf("search" to "ServeAI search", "drawer" to "App drawer", "settings" to "Settings", "none" to "Nothing"), s.swipeDown) { v -> vm.update { it.copy(swipeDown = v) } }
        Toggle("Reduced motion", s.reducedMotion) { v -> vm.update { it.copy(reducedMotion = v) } }

    }
}
