package org.weldador.serveos

import android.app.WallpaperManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * The device's wallpaper service: records the resource set as wallpaper. It replaces Robolectric's
 * own shadow, which needs a class that SDK 35 lacks.
 */
@Implements(WallpaperManager::class)
class RecordingWallpaperManager {
    @Implementation
    fun setResource(resid: Int, which: Int): Int {
        resource = resid
        return 1
    }

    companion object {
        var resource = 0

        @Resetter @JvmStatic fun reset() {
            resource = 0
        }
    }
}
