/*
 * Builds the "Search and privacy" settings block. Both controls edit the launcher state only
 * through vm.update copies, and the closing text is static.
 */
package org.weldador.serveos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import org.weldador.serveos.LauncherViewModel
import org.weldador.serveos.data.LauncherState
import org.weldador.serveos.designsystem.SO

@Composable
internal fun LazyItemScope.SearchPrivacyItem(s: LauncherState, vm: LauncherViewModel) {
    SettingsSection("Search and privacy")
    // Switching history off empties recentSearches in the same copy, so nothing stays stored while
    // it is off. Switching it on keeps the current list.
    Toggle("Keep recent searches on this phone", s.keepSearchHistory) { on ->
        vm.update { it.copy(keepSearchHistory = on, recentSearches = if (on) it.recentSearches else emptyList()) }
    }
    // Clears the stored searches but leaves keepSearchHistory as it is.
    TextButton(onClick = {
        vm.update { it.copy(recentSearches = emptyList()) }
    }) { Text("Clear search history") }
    Text(
        "ServeOS runs on your phone. Your layout, settings and search history " +
            "are stored only on this device and are never uploaded. ServeOS has " +
            "no accounts, ads or tracking. Internet is used only when you open a " +
            "website, ask ServeAI, or turn on weather.",
        color = SO.textSec,
        fontSize = 13.sp
    )
}
