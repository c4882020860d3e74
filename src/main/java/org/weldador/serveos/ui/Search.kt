/*
 * Builds the launcher's search screen in Compose. The typed text is trimmed and stripped of a
 * leading "open " or "Open " to form tQuery, which drives two filtered lists: up to eight
 * installed apps whose labels contain it, and ecosystem services whose name or description contain
 * it. Submitting from the keyboard launches an app only for an explicit "open" command or a single
 * exact label match, and otherwise sends the raw text to askAi. Section and ResultRow are the
 * shared building blocks for the list rows.
 */
package org.weldador.serveos.ui

import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import org.weldador.serveos.LauncherViewModel
import org.weldador.serveos.MainActivity
import org.weldador.serveos.data.AppEntry
import org.weldador.serveos.data.LauncherState
import org.weldador.serveos.designsystem.SO
import org.weldador.serveos.integrations.Ecosystem
import org.weldador.serveos.integrations.ServeService

/**
 * Search screen: matches installed apps and ecosystem services against the query
 * and hands anything else to the website AI.
 */
@Composable
fun SearchScreen(vm: LauncherViewModel, act: MainActivity, s: LauncherState, apps: List<AppEntry>, onLaunch: (AppEntry) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    // The State object is kept as well as the delegated q so it can be handed to AppEntryItem
    // along with the text.
    val query = remember { mutableStateOf("") }
    var q by query
    val focus = remember { FocusRequester() }
    // requestFocus can throw if the requester is not yet attached to the field, and the exception
    // is swallowed so the screen still opens, just without focus.
    LaunchedEffect(Unit) { try { focus.requestFocus() } catch (e: Exception) {} }

    // Trimming happens before and after the prefix removal, so "  Open Maps " becomes "Maps". A
    // bare "open" stays "open" because the trailing space is trimmed before removePrefix runs.
    val tQuery = q.trim().removePrefix("open ").removePrefix("Open ").trim()
    // Recomputed only when tQuery or apps change. sortedBy is stable, so labels that start with
    // the query come first and keep their original order within each group. The take(8) applies
    // after sorting, so prefix matches win the slots.
    val matches = remember(tQuery, apps) {
        if (tQuery.isBlank()) emptyList() else apps.filter { it.label.contains(tQuery, true) }
            .sortedBy { if (it.label.startsWith(tQuery, true)) 0 else 1 }.take(8)
    }
    // Both tests ignore case, and the list is recomputed only when tQuery changes.
    val svcHits = remember(tQuery) {
        if (tQuery.isBlank()) emptyList<ServeService>() else Ecosystem.services.filter { it.name.contains(tQuery, true) || it.desc.contains(tQuery, true) }
    }
    // A blank query returns without recording anything. Otherwise the raw q is recorded before the
    // action is chosen.
    fun doSearch() { if (q.isBlank()) return; vm.recordSearch(q)
        val low = q.trim().lowercase()
        when {
            // The "open" test runs on a lowercased copy, and the best-ranked match is launched
            // even if several apps matched.
            low.startsWith("open ") && matches.isNotEmpty() -> onLaunch(matches.first())
            // Without "open", the app opens only when it is the sole match and its label equals
            // tQuery ignoring case. For example, "maps" launches Maps when no other label contains
            // "maps", but with both "Maps" and "Maps Go" installed it goes to the AI instead.
            matches.size == 1 && matches.first().label.equals(tQuery, true) -> onLaunch(matches.first())
            else -> { askAi(act, q) }   // everything else goes to the website AI
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xF5071329))) {
        Column(modifier = Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("ServeAI", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(start = 4.dp, top = 8.dp))
                IconButton(onClick = onClose) { Icon(imageVector = Icons.Rounded.Close, contentDescription = null, tint = Color.White) }
            }
            OutlinedTextField(value = q, onValueChange = { q = it },
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                placeholder = { Text("Ask ServeAI anything…", color = SO.textSec) },
                leadingIcon = { Icon(imageVector = Icons.Rounded.AutoAwesome, contentDescription = null, tint = SO.textSec) },
                trailingIcon = { TextButton(onClick = { act.startVoice { q = it } }) { Icon(imageVector = Icons.Rounded.Mic, contentDescription = null, tint = SO.textSec) } },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { doSearch() }),
                singleLine = true, shape = RoundedCornerShape(26.dp))
            // Recent chips appear only while the field is blank.
            if (q.isBlank() && s.recentSearches.isNotEmpty()) {
                Row(modifier = Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Recent", color = SO.textSec, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // Emptying recentSearches makes the condition above false, so this whole block
                    // disappears.
                    TextButton(onClick = { vm.update { it.copy(recentSearches = emptyList()) } }) { Text("Clear", color = SO.textSec, fontSize = 12.sp) }
                }
                // Tapping a chip only fills the field. The user still has to submit it.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(s.recentSearches) { r ->
                    Surface(shape = CircleShape, color = Color.White.copy(alpha = 0.1f)) { Text(r, color = SO.textSec, fontSize = 13.sp, modifier = Modifier.clickable { q = r }.padding(horizontal = 12.dp, vertical = 7.dp)) }
                } }
            }
            // weight(1f) gives the list whatever height is left below the field and the recent
            // row.
            LazyColumn(modifier = Modifier.weight(1f).padding(top = 8.dp)) {
                if (matches.isNotEmpty()) {
                    item { Section("Apps") }
                    // Keys come from AppEntry.key and must be unique within the list for
                    // LazyColumn.
                    items(matches.size, key = { matches[it].key }) { AppEntryItem(matches, vm, onLaunch, query)(this, it) }
                }
                if (svcHits.isNotEmpty()) {
                    item { Section("ServeOS") }
                    items(svcHits.size, key = { svcHits[it].id }) { ServiceItem(svcHits, context, onClose)(this, it) }
                }
                // These rows use the untrimmed q and appear whenever it is non-blank, even when
                // app or service matches are shown above.
                if (q.isNotBlank()) {
                    item { Section("launcher-site.example/ai") }
                    item { ResultRow("Ask ServeAI", q, { Icon(imageVector = Icons.Rounded.AutoAwesome, contentDescription = null, modifier = Modifier.size(28.dp), tint = SO.textSec) }) { vm.recordSearch(q); askAi(act, q) } }
                    // runCatching absorbs the failure when no activity handles ACTION_WEB_SEARCH.
                    // The query has already been recorded by then.
                    item { ResultRow("Search the web", q, { Icon(imageVector = Icons.Rounded.Search, contentDescription = null, modifier = Modifier.size(28.dp), tint = SO.textSec) }) { vm.recordSearch(q); runCatching { context.startActivity(Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, q)) } } }
                }
                if (q.isBlank()) { item { Text("Try: \"weather in London\", \"QR wifi MyNet\", \"time in Tokyo\", \"translate hello to Spanish\", \"make a bash script\", or \"open <app>\" — heavy AI lives at launcher-site.example/ai.", color = SO.textSec, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)) } }
            }
        }
    }
}

/** Opens the website AI with the query. */
fun askAi(act: MainActivity, q: String) {
    // Uri.encode percent-encodes the query so spaces, "&" and "?" stay inside the q parameter. For
    // example, "time in Tokyo" becomes "time%20in%20Tokyo".
    Ecosystem.openUrl(act, "https://www.launcher-site.example/ai/?q=" + Uri.encode(q))
}

/**
 * Section header text is uppercased, letter-spaced and padded more above than below to separate
 * groups.
 */
@Composable
fun Section(title: String) { Text(title.uppercase(), color = SO.light, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp, modifier = Modifier.padding(start = 4.dp, top = 14.dp, bottom = 6.dp)) }

/**
 * Draws a 36dp rounded colour tile with short bold white text centred in it.
 */
@Composable
internal fun Glyph(glyph: String, color: Color) {
    Box(modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(color), contentAlignment = Alignment.Center) {
        Text(glyph, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun ResultRow(title: String, subtitle: String, icon: @Composable () -> Unit, onClick: () -> Unit) {
    // clip comes before clickable so the ripple follows the rounded corners, and padding comes
    // after it so the padded area is tappable too.
    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        icon()
        Spacer(Modifier.width(12.dp))
        // The subtitle is limited to one line, so a long query does not grow the row.
        Column { Text(title, color = Color.White, fontSize = 15.sp); Text(subtitle, color = SO.textSec, fontSize = 12.sp, maxLines = 1) }
    }
}
