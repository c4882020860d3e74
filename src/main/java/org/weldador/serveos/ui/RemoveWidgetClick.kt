/*
 * Click handler that removes its widget through the activity, passing only the entry's id.
 */
package org.weldador.serveos.ui

import org.weldador.serveos.MainActivity
import org.weldador.serveos.data.WidgetEntry

internal class RemoveWidgetClick(
    private val activity: MainActivity,
    private val entry: WidgetEntry,
) : () -> Unit {
    override fun invoke() {
        activity.removeWidget(entry.id)
    }
}
