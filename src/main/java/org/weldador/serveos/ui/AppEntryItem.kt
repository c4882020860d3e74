/*
 * Builds the search-list row for one app. invoke takes the entry at index i and passes ResultRow
 * four things: its label, a fixed "Open app" subtitle, an icon composable from AppEntryContent and
 * a click handler from AppEntryLaunch. The handler holds the shared query state and reads it only
 * on click, so it records the text current at launch.
 */
package org.weldador.serveos.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.weldador.serveos.LauncherViewModel
import org.weldador.serveos.data.AppEntry

// Result row for one matching app in the search list.
class AppEntryItem(
    private val items: List<AppEntry>,
    private val vm: LauncherViewModel,
    private val onLaunch: (AppEntry) -> Unit,
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val entry = items[i]
        val label = entry.label
        val content = AppEntryContent(entry)
        // query need not be a key, since the handler reads query.value only when clicked.
        val onClick = remember(vm, onLaunch, entry) { AppEntryLaunch(vm, onLaunch, entry, query) }
        ResultRow(label, "Open app", content, onClick)
    }
}

/** An app's icon bitmap. */
internal fun AppEntryContent(entry: AppEntry): @Composable () -> Unit = {
    Image(bitmap = entry.icon, contentDescription = null, modifier = Modifier.size(36.dp))
}

/** Records the query, then launches the app. */
internal class AppEntryLaunch(
    private val vm: LauncherViewModel,
    private val onLaunch: (AppEntry) -> Unit,
    private val entry: AppEntry,
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The search is recorded before onLaunch runs.
        vm.recordSearch(query.value)
        onLaunch(entry)
    }
}
