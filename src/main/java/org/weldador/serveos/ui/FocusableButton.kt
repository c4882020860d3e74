package org.weldador.serveos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type

/** A button that a controller or keyboard can focus, and that Enter or the A button presses. */
@Composable
fun FocusableButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    TextButton(onClick = onClick, modifier = modifier.hwEnter(onClick), content = content)
}

/** Runs [action] when Enter or a controller's A button is released over the focused element. */
fun Modifier.hwEnter(action: () -> Unit): Modifier = onKeyEvent {
    val enter = it.key == Key.Enter || it.key == Key.NumPadEnter || it.key == Key.ButtonA
    if (enter && it.type == KeyEventType.KeyUp) { action(); true } else false
}
