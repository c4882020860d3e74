/*
 * Colour constants for the app's dark blue theme, plus six selectable accent colours whose display
 * names sit in a parallel list. Any accent added, removed or reordered must be changed in both
 * lists.
 */
package org.weldador.serveos.designsystem

import androidx.compose.ui.graphics.Color

object SO {
    val midnight: Color = Color(0xFF071329)
    val deep: Color = Color(0xFF0D2041)
    val `interface`: Color = Color(0xFF102B52)
    val secondary: Color = Color(0xFF15365F)
    val electric: Color = Color(0xFF268BFF)
    val cyan: Color = Color(0xFF00D9FF)
    val light: Color = Color(0xFF76C5FF)
    val textSec: Color = Color(0xFFA9BCD6)
    /**
     * Same RGB as deep, but with alpha 0xCC (204 of 255, about 80% opaque), so content behind
     * shows through slightly.
     */
    val glass: Color = Color(0xCC0D2041)

    /** Accent options as ARGB values; [accentNames] holds their names at the same index. */
    val accents: List<Long> = listOf(
        0xFF268BFF,
        0xFF00D9FF,
        0xFF76C5FF,
        0xFF8957FF,
        0xFFE6B94F,
        0xFF34D399,
    )

    val accentNames: List<String> = listOf(
        "Electric Blue",
        "Cyan",
        "Light Blue",
        "Violet",
        "Gold",
        "Green",
    )
}
