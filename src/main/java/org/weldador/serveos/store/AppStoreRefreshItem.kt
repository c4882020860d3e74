/*
 * Renders a store footer: a notice, a tappable Refresh label and bottom spacing, placed directly
 * into the caller's layout without a container of its own. A tap writes both caller-owned states,
 * setting loading to true and incrementing refresh.
 */
package org.weldador.serveos.store

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.weldador.serveos.designsystem.SO

@Composable
internal fun AppStoreRefreshItem(loading: MutableState<Boolean>, refresh: MutableState<Int>) {
    Text("Downloads come from store.example and are checked against their SHA-256 before Android's installer opens. You confirm every install.", color = SO.textSec, fontSize = 11.sp, modifier = Modifier.padding(vertical = 14.dp))
    // Clipping before clickable keeps the touch ripple inside the rounded corners.
    Text("Refresh", color = SO.light, fontSize = 13.sp, modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { loading.value = true; refresh.value++ }.padding(8.dp))
    Spacer(Modifier.height(30.dp))
}
