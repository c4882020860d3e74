/*
 * Renders a scrollable app store list over a space background: a header with an exit button and
 * status line, one row per app, a refresh row and a footnote. The list first shows
 * AppStore.builtIn(), then is replaced by AppStore.load() in an effect keyed on a reload counter.
 * Each row receives the shared per-app status and progress maps, the coroutine scope, the refresh
 * state and the controller-focused id from act.storeFocus. Whenever the list or the focused id
 * changes, the list scrolls to that row.
 */
package org.weldador.serveos.store

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.weldador.serveos.MainActivity
import org.weldador.serveos.designsystem.SO
import org.weldador.serveos.ui.FocusableButton
import org.weldador.serveos.ui.SpaceBackground
import org.weldador.serveos.ui.hwEnter

@Composable
fun AppStoreScreen(act: MainActivity, onClose: () -> Unit) {
    // Starting from the built-in list means rows appear at once, before the load finishes.
    var apps by remember { mutableStateOf(AppStore.builtIn()) }
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val status = remember { mutableStateMapOf<String, String>() }
    val progress = remember { mutableStateMapOf<String, Float>() }
    // The counter is kept as a state object so rows and the refresh item can share it. Any change
    // to its value restarts the load effect below.
    val refresh = remember { mutableStateOf(0) }
    var reloadKey by refresh
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val focused = act.storeFocus.value

    // Runs on first composition and again for every new reloadKey. The loading flag is cleared
    // only after load returns.
    LaunchedEffect(reloadKey) {
        apps = AppStore.load()
        loading = false
    }
    // Scroll to the controller-focused row; index is offset by the header item.
    LaunchedEffect(apps, focused) {
        // If the focused id matches no app, idx is -1 and the scroll position is left alone. For
        // example, a focused third app (idx 2) scrolls to item 3.
        val idx = apps.indexOfFirst { it.id == focused }
        if (idx >= 0) listState.animateScrollToItem(idx + 1)
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        SpaceBackground(0.55f)
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 18.dp)
        ) {
            item {
                StoreHeader(act, onClose, loading)
            }
            // Keying by id ties each row to its app when the list is swapped after loading. Ids
            // must be unique, because LazyColumn rejects duplicate keys.
            items(apps.size, key = { apps[it].id }) { i ->
                AppStoreItemContent(apps, focused, refresh, act, progress, scope, status, i)
            }
            item { AppStoreRefreshItem(loadingState, refresh) }
            item {
                Footnote(loading, reloadKey)
            }
        }
    }
}

@Composable
private fun StoreHeader(activity: MainActivity, onClose: () -> Unit, loading: Boolean) {
    // Exit is reachable by mouse or controller; Enter presses it like a click (hwEnter).
    FocusableButton(onClick = onClose, modifier = Modifier.padding(top = 28.dp)) {
        Text("‹ EXIT", color = SO.cyan, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace, modifier = Modifier.hwEnter { onClose() })
    }
    Text("APP STORE",
        color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black,
        fontFamily = FontFamily.Monospace, modifier = Modifier.padding(top = 12.dp))
    Spacer(Modifier.height(10.dp))
    // The hint replaces the loading message once the loading flag is cleared.
    Text(
        if (loading) "Loading apps…" else "Tap Install — or focus a row and press A. Apps install over wifi/adb.",
        color = SO.textSec, fontSize = 13.5.sp, fontFamily = FontFamily.Monospace
    )
    Spacer(Modifier.height(12.dp))
}

@Composable
private fun Footnote(loading: Boolean, reloadKey: Int) {
    Spacer(Modifier.height(20.dp))
    // Drawn at 70% alpha of the secondary text colour so it sits below the header text.
    Text("More apps & games drop here as they ship. Served by ServeOS – everything runs on the Quest.",
        color = SO.textSec.copy(alpha = 0.7f), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    Spacer(Modifier.height(28.dp))
}
