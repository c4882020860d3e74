/*
 * Renders one row of a lazy list of widget providers, showing the provider's label above the name
 * of the app that owns it, and passes a tap on the row to the onPicked callback. The instance
 * holds the list, the activity and the callback, and invoke is called once per row with an index
 * into that list.
 */
package org.weldador.serveos.ui

import android.appwidget.AppWidgetProviderInfo
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.weldador.serveos.MainActivity
import org.weldador.serveos.designsystem.SO

/** One row of the widget picker list: widget label and the name of the app that provides it. */
internal class WidgetPickerItemContent(
    private val list: List<AppWidgetProviderInfo>,
    private val activity: MainActivity,
    private val onPicked: (AppWidgetProviderInfo) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within 0 until list.size, or the list access throws.
        val info = list[index]
        // Falls back to the package name when the provider's app label can't be resolved
        val appName = try {
            // Nothing remembers this lookup, so it runs again on every recomposition of the row.
            activity.packageManager.getApplicationLabel(
                activity.packageManager.getApplicationInfo(info.provider.packageName, 0)
            ).toString()
        } catch (_: Exception) { info.provider.packageName }

        // Clipping before clickable keeps the ripple inside the rounded shape, and padding after
        // clickable makes the padded area part of the tap target.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable { onPicked(info) }
                .padding(horizontal = 6.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Shows "Widget" when loadLabel returns null.
            Text(
                info.loadLabel(activity.packageManager) ?: "Widget",
                color = Color.White, fontSize = 15.sp,
            )
            // A smaller second line in the design system's secondary text colour.
            Text(
                appName, color = SO.textSec, fontSize = 12.sp,
            )
        }
    }
}
