/*
 * Shows the widget picker as animated overlay content. Picking adds the widget through the
 * activity before hiding the overlay, while closing only hides it.
 */
package org.weldador.serveos.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.weldador.serveos.MainActivity

internal class LauncherRootOverlayContent(private val activity: MainActivity, private val overlay: MutableState<Overlay>) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        WidgetPicker(activity,
            onPicked = {
                activity.addWidget(it)
                overlay.value = Overlay.NONE
            }, onClose = { overlay.value = Overlay.NONE })
    }
}
