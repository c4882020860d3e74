/*
 * Click handler that asks the view model to apply a ShrinkWidgetHeightUpdate to its one widget
 * entry.
 */
package org.weldador.serveos.ui

import org.weldador.serveos.LauncherViewModel
import org.weldador.serveos.data.WidgetEntry

internal class ShrinkWidgetHeightClick(
    private val vm: LauncherViewModel,
    private val entry: WidgetEntry,
) : () -> Unit {
    override fun invoke() {
        vm.update(ShrinkWidgetHeightUpdate(entry))
    }
}
