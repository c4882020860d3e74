/*
 * Shows the installed apps as a searchable grid that can be filtered by category. AppDrawer holds
 * the search text and chosen chip as local state. Each derived value (chip list, pinned keys,
 * filtered apps, letter groups) is remembered against its own inputs, so it is recomputed only
 * when those inputs change. The grid draws each letter group as a full-width GroupHeader followed
 * by AppItem tiles, which report taps and long presses through onLaunch and onLong.
 */
package org.weldador.serveos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.weldador.serveos.data.AppEntry
import org.weldador.serveos.data.LauncherState
import org.weldador.serveos.designsystem.SO

@Composable
fun AppDrawer(
    s: LauncherState,
    apps: List<AppEntry>,
    onLaunch: (AppEntry) -> Unit,
    onLong: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Both values use remember rather than rememberSaveable, so they reset to empty and "All" when
    // the drawer leaves composition.
    var query by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("All") }
    // The two fixed chips come first, then each distinct category name in alphabetical order. If
    // apps change and the chosen name is no longer listed, category keeps it and no app matches.
    val categories = remember(apps) {
        listOf("All", "Favorites") + apps.map { categoryName(it.category) }.distinct().sorted()
    }
    // "Favorites" means any key found in the dock or on any home page. flatten joins the page
    // lists, and the set gives quick membership checks in the filter below.
    val pinned = remember(s.dock, s.pages) { (s.dock + s.pages.flatten()).toSet() }
    val filtered = remember(apps, query, category, pinned) {
        apps.filter {
            // A blank query (empty or spaces only) matches every app. Otherwise the label must
            // contain the query ignoring case, so "cal" matches both "Calculator" and "Local
            // Calendar".
            val q = query.isBlank() || it.label.contains(query, ignoreCase = true)
            val c = when (category) {
                "All" -> true
                "Favorites" -> it.key in pinned
                else -> categoryName(it.category) == category
            }
            // An app is kept only when it passes both the text test and the category test.
            q && c
        }
    }
    // Group by upper-cased first letter; anything else goes under '#'
    val grouped = remember(filtered) {
        filtered.groupBy {
            // "calendar" becomes 'C'. "7Zip" gives '7', which is not a letter, so it goes under
            // '#'. An empty label also gives '#'.
            val ch = it.label.firstOrNull()?.uppercaseChar() ?: '#'
            if (ch.isLetter()) ch else '#'
        }.toSortedMap()
    }

    Box(Modifier.fillMaxSize()) {
        SpaceBackground(0.7f)
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Apps",
                    modifier = Modifier.weight(1f).padding(start = 6.dp, top = 8.dp),
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Counts every app passed in, not just those left after filtering.
                Text("${apps.size} installed", color = SO.textSec, fontSize = 12.sp)
                IconButton(onClick = onClose) { Icon(Icons.Default.Close, null) }
            }

            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Find an application") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
            )

            LazyRow(
                modifier = Modifier.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(categories) { c ->
                    FilterChip(
                        selected = category == c,
                        onClick = { category = c },
                        label = { Text(c) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = MaterialTheme.colorScheme.primary,
                            selectedLabelColor = Color.White,
                            containerColor = Color.White.copy(alpha = 0.06f),
                            labelColor = Color.White.copy(alpha = 0.9f),
                        ),
                    )
                }
            }

            LazyVerticalGrid(
                columns = GridCells.Fixed(s.columns),
                modifier = Modifier.weight(1f),
            ) {
                grouped.forEach { (letter, list) ->
                    item(key = "h$letter", span = { GridItemSpan(maxLineSpan) }) { GroupHeader(letter) }
                    // Tiles are keyed by app key, so two entries sharing a key would break the
                    // grid.
                    items(list.size, key = { list[it].key }) { idx ->
                        AppItem(list[idx], s, onLaunch, onLong)
                    }
                }
                // When nothing passes the filter, grouped is also empty, so this message is the
                // only item and spans the full row.
                if (filtered.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text(
                            "No apps",
                            modifier = Modifier.fillMaxWidth().padding(24.dp),
                            textAlign = TextAlign.Center,
                            color = SO.textSec,
                        )
                    }
                }
            }

            Text(
                "Long-press an app to add it to your dock, home screen or a folder",
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable { onClose() }.padding(8.dp),
                color = SO.textSec,
                fontSize = 11.sp,
            )
        }
    }
}

/** The heading of one letter's apps. */
@Composable
fun GroupHeader(letter: Char) {
    Text(
        letter.toString(),
        modifier = Modifier.padding(start = 6.dp, top = 10.dp, bottom = 2.dp),
        color = SO.light,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** One app in the drawer, at the home's icon size and labels: a tap starts it, a long press opens its menu. */
@Composable
fun AppItem(entry: AppEntry, s: LauncherState, onLaunch: (AppEntry) -> Unit, onLong: (String) -> Unit) {
    // Only the app's key is passed to onLong, whereas onLaunch receives the whole entry.
    AppTile(entry, s.iconSize, s.showLabels, onClick = { onLaunch(entry) }, onLong = { onLong(entry.key) })
}
