/*
 * Makes LauncherApps.startMainActivity start the given component as a launcher entry, so app
 * launches from the home land in the shadow application's queue of started activities.
 */
package org.weldador.serveos

import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import android.content.pm.LauncherApps
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps

/** The system's part of LauncherApps.startMainActivity, which Robolectric leaves out: it starts the activity. */
@Implements(LauncherApps::class)
class StartingLauncherApps : ShadowLauncherApps() {
    @Implementation
    fun startMainActivity(component: ComponentName, user: UserHandle, sourceBounds: Rect?, opts: Bundle?) {
        // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK; user, bounds
        // and options are ignored.
        RuntimeEnvironment.getApplication().startActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(component)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
