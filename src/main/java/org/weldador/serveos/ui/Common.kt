/*
 * Compose building blocks for a launcher screen: app and folder tiles, service tiles, a frosted
 * panel, a fixed-column grid and a lookup from app category codes to display names. AppTile,
 * FolderTile and ServiceTile share the same outer shape: a column wider than the icon, clipped to
 * rounded corners before the click modifier so the press ripple follows those corners, with a
 * one-line Label below. FolderTile resolves the ids stored in a folder through a caller-supplied
 * map of apps, so its preview only shows apps present in that map. Any of these tiles can be
 * passed to FixedGrid as its cell content.
 */
package org.weldador.serveos.ui

import android.content.pm.ApplicationInfo
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.weldador.serveos.data.AppEntry
import org.weldador.serveos.data.Folder
import org.weldador.serveos.designsystem.SO
import org.weldador.serveos.integrations.Availability
import org.weldador.serveos.integrations.ServeService

/** A single app icon plus label. `size` is the icon edge in dp. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AppTile(app: AppEntry, size: Int, showLabel: Boolean, onClick: () -> Unit, onLong: () -> Unit) {
    // The column is 26 dp wider than the icon, leaving 13 dp on each side for the label; for
    // example, size 56 gives an 82 dp column. The padding comes after the click modifier, so the
    // vertical padding still counts as part of the touch area.
    Column(
        modifier = Modifier
            .width((size + 26).dp)
            .clip(RoundedCornerShape(14.dp))
            .combinedClickable(onClick = onClick, onLongClick = onLong)
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Image(bitmap = app.icon, contentDescription = app.label, modifier = Modifier.size(size.dp))
        // With showLabel false the tile keeps its full width and only loses the text height.
        if (showLabel) Label(app.label)
    }
}

@Composable
private fun Label(text: String) {
    // With one line and ellipsis overflow, long names are cut with a trailing ellipsis instead of
    // wrapping, so neighbouring tiles keep the same label height.
    Text(
        text = text,
        color = Color.White,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(start = 2.dp, top = 4.dp, end = 2.dp),
        maxLines = 1,
    )
}

/** A 2×2 mini-grid folder tile. Resolves contained ids through [apps]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FolderTile(
    folder: Folder,
    apps: Map<String, AppEntry>,
    size: Int,
    showLabel: Boolean,
    onClick: () -> Unit,
    onLong: () -> Unit,
) {
    // The theme's primary colour, at half alpha, draws the folder's rim.
    val accent = MaterialTheme.colorScheme.primary
    Column(
        modifier = Modifier
            .width((size + 26).dp)
            .clip(RoundedCornerShape(14.dp))
            .combinedClickable(onClick = onClick, onLongClick = onLong)
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Box(
            modifier = Modifier
                .size(size.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(SO.glass)
                .border(1.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
                .padding(5.dp),
        ) {
            // Ids missing from the map are dropped before take(4) runs. A folder with six ids, two
            // of them unknown, still previews four icons. An empty folder, or one whose ids are
            // all unknown, shows an empty box.
            val preview = folder.items.mapNotNull { apps[it] }.take(4)
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.Start,
            ) {
                // Pairs give at most two rows. Three previews give a full row of two and a row
                // holding one icon.
                preview.chunked(2).forEach { pair ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top,
                    ) {
                        pair.forEach { e ->
                            Image(
                                bitmap = e.icon,
                                contentDescription = e.label,
                                modifier = Modifier.size(((size - 14) / 2).dp),
                            )
                        }
                    }
                }
            }
        }
        if (showLabel) Label(folder.name)
    }
}

/** A 3D service tile with its name and availability beneath it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ServiceTile(
    s: ServeService,
    avail: Availability,
    size: Int,
    onClick: () -> Unit,
) {
    val tint = Color(s.color)
    Column(
        modifier = Modifier
            .width((size + 34).dp)
            .clip(RoundedCornerShape(16.dp))
            .combinedClickableCompat(onClick)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Tile3D(size.dp, 18.dp) {
            if (s.logo != null) {
                Image(
                    painter = painterResource(s.logo),
                    contentDescription = s.name,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(if (s.id == "security") 4.dp else 0.dp),
                )
            } else {
                // Without a logo, the tile shows a gradient from the service colour down to
                // SO.deep, with the service glyph on top.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Brush.linearGradient(listOf(tint.copy(alpha = 0.9f), SO.deep))),
                    contentAlignment = Alignment.Center,
                ) {
                    // The glyph scales with the tile: size 72 gives 72 / 3.6 = 20 sp.
                    Text(s.glyph, color = Color.White, fontSize = (size / 3.6).sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Label(s.name)
        // Only Availability.STORE is drawn in cyan; every other availability uses the secondary
        // text colour.
        Text(
            text = avail.label,
            color = if (avail == Availability.STORE) SO.cyan else SO.textSec,
            fontSize = 10.sp,
            maxLines = 1,
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.combinedClickableCompat(onClick: () -> Unit): Modifier =
    this.combinedClickable(onClick = onClick)

/** A frosted glass panel: translucent fill + rim light. */
@Composable
fun GlassPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val accent = MaterialTheme.colorScheme.primary
    // The caller's modifier comes first, so any size or offset it sets applies outside the clip,
    // rim and inner padding.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(22.dp))
            .background(SO.glass)
            .border(1.dp, accent.copy(alpha = 0.35f), RoundedCornerShape(22.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * Chunked fixed-column grid with predictable cell heights; rows are laid out
 * explicitly, short rows are padded with spacers.
 */
@Composable
fun <T> FixedGrid(items: List<T>, columns: Int, cell: @Composable (T) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // chunked throws if columns is zero or negative. An empty list produces no rows.
        items.chunked(columns).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { item ->
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        cell(item)
                    }
                }
                // Spacers fill the missing slots of a short last row. With 7 items and 3 columns,
                // the last row holds one item plus two spacers, so that item keeps a one-third
                // width instead of stretching across the row.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** Human label for an Android ApplicationInfo.CATEGORY_* value. */
fun categoryName(c: Int): String = when (c) {
    // Any code not listed here, including an undefined category, falls through to "Other".
    ApplicationInfo.CATEGORY_GAME -> "Games"
    ApplicationInfo.CATEGORY_AUDIO -> "Audio"
    ApplicationInfo.CATEGORY_VIDEO -> "Video"
    ApplicationInfo.CATEGORY_IMAGE -> "Photos"
    ApplicationInfo.CATEGORY_SOCIAL -> "Social"
    ApplicationInfo.CATEGORY_NEWS -> "News"
    ApplicationInfo.CATEGORY_MAPS -> "Maps"
    ApplicationInfo.CATEGORY_PRODUCTIVITY -> "Productivity"
    ApplicationInfo.CATEGORY_ACCESSIBILITY -> "Accessibility"
    else -> "Other"
}
