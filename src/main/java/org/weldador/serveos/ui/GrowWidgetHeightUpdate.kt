/*
 * State transform that grows one widget, matched by id, by 40 dp per call and never above 480.
 */
package org.weldador.serveos.ui

import org.weldador.serveos.data.LauncherState
import org.weldador.serveos.data.WidgetEntry

internal class GrowWidgetHeightUpdate(private val entry: WidgetEntry) : (LauncherState) -> LauncherState {
    override fun invoke(st: LauncherState): LauncherState =
        st.copy(widgets = st.widgets.map {
            // Other widgets pass through unchanged, and 460 becomes 480, not 500.
            if (it.id == entry.id) it.copy(heightDp = (it.heightDp + 40).coerceAtMost(480)) else it
        })
}
