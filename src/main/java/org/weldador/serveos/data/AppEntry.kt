/*
 * Holds one launchable activity as shown in the app list, keyed by package and class name.
 */
package org.weldador.serveos.data

import android.content.ComponentName
import androidx.compose.ui.graphics.ImageBitmap

data class AppEntry(
    val key: String,          // "pkg/class"
    val label: String,
    val pkg: String,
    val component: ComponentName,
    val icon: ImageBitmap,
    val category: Int,
)
