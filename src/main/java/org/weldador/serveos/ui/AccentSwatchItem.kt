/*
 * Draws one round color swatch for the accent at position idx in SO.accents, as an item of a lazy
 * list. Tapping it copies that color into the launcher state through vm.update, and the ring then
 * follows s.accent when the item recomposes.
 */
package org.weldador.serveos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import org.weldador.serveos.LauncherViewModel
import org.weldador.serveos.data.LauncherState
import org.weldador.serveos.designsystem.SO

@Composable
internal fun LazyItemScope.AccentSwatchItem(idx: Int, s: LauncherState, vm: LauncherViewModel) {
    // idx must lie within SO.accents, or the lookup throws. The ring test compares values, so if
    // two entries held the same color, both would be ringed.
    val c = SO.accents[idx]
    // The selected accent gets a white ring
    Box(Modifier.size(38.dp).clip(CircleShape).background(Color(c))
        .border(if (s.accent == c) 3.dp else 0.dp, Color.White, CircleShape)
        .clickable { vm.update { it.copy(accent = c) } })
}
