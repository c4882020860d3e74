/*
 * State transform that shrinks one widget, matched by id, by 40 dp per call and never below 80.
 */
package org.weldador.serveos.ui

import org.weldador.serveos.data.LauncherState
import org.weldador.serveos.data.WidgetEntry

internal class ShrinkWidgetHeightUpdate(private val entry: WidgetEntry) : (LauncherState) -> LauncherState {
    override fun invoke(st: LauncherState): LauncherState =
        st.copy(widgets = st.widgets.map {
            // Other widgets pass through unchanged, and 100 becomes 80, not 60.
            if (it.id == entry.id) it.copy(heightDp = (it.heightDp - 40).coerceAtLeast(80)) else it
        })
}
