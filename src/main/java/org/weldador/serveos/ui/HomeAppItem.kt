/*
 * Shows the "Home app" settings block. Its message and button label come from the isDefault flag
 * the caller passes in, and its button and toggle call into MainActivity. The toggle also records
 * the choice in the launcher state, so it shows the stored hideAppIcon value.
 */
package org.weldador.serveos.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.weldador.serveos.LauncherViewModel
import org.weldador.serveos.MainActivity
import org.weldador.serveos.data.LauncherState
import org.weldador.serveos.designsystem.SO

@Composable
internal fun LazyItemScope.HomeAppItem(isDefault: Boolean, act: MainActivity, s: LauncherState, vm: LauncherViewModel) {
    // isDefault is not checked again here, so the text changes only when the caller recomposes
    // with a new value.
    SettingsSection("Home app")
    Text(
        if (isDefault) "ServeOS is your default home screen."
        else "ServeOS is not your default home screen yet.",
        color = SO.textSec,
        fontSize = 13.sp
    )
    Button(
        onClick = { act.requestDefaultLauncher() },
        modifier = Modifier.padding(top = 8.dp)
    ) { Text(if (isDefault) "Change default home app" else "Set as default home app") }
    // The activity call and the state copy are two separate steps, and both run on each toggle.
    // The first changes the icon; the second keeps hideAppIcon in step with what was last asked
    // for.
    Toggle("Hide ServeOS icon from the app list", s.hideAppIcon) { on ->
        act.setAppIconHidden(on)
        vm.update { it.copy(hideAppIcon = on) }
    }
    Text(
        "ServeOS stays your home screen either way. Open these settings by long-pressing the home screen.",
        color = SO.textSec,
        fontSize = 12.sp
    )
}
