/*
 * Tests MainActivity's start path: what the home shows, which background each wallpaper setting
 * paints, how the startup animation is timed, skipped and chosen, and how overlays and gestures
 * open and close. The animation tests turn off the main clock's auto-advance and step virtual
 * time, so each check is made at a known time after launch; a node with the text SERVEOS marks the
 * animation as on screen. shouldPlayIntro is tested directly as a rule over stored state and a
 * boot count, then end to end by setting Settings.Global.BOOT_COUNT before a launch.
 */
package org.weldador.serveos

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.work.WorkManager
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.weldador.serveos.data.LauncherState
import org.weldador.serveos.designsystem.SO
import org.weldador.serveos.ui.Overlay
import org.weldador.serveos.voice.AuroraState
import org.weldador.serveos.voice.ACTION_ASSISTANT

/** The start: MainActivity, the home frame, its overlays, gestures and the startup animation. */
class StartTest : AppTestBase() {
    @Test fun startsToItsHomeAndSchedulesTheUpdateChecker() {
        install("com.example.notes", "Notes")
        launch(plain.copy(pages = listOf(listOf("com.example.notes/com.example.notes.Main"))))
        // The date line uses the default locale, so the test formats today's date with the same
        // pattern.
        rule.onNodeWithText(LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, MMMM d"))).assertIsDisplayed()
        rule.onNodeWithText("Notes").assertIsDisplayed()
        rule.onNodeWithText("SERVEOS").assertDoesNotExist()
        // Starting the home enqueues unique work named "serve-updates".
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("serve-updates").get().isNotEmpty())
        assertTrue(AuroraState.launcherVisible)
        // Moving from RESUMED down to STARTED pauses the activity, which clears launcherVisible.
        scenario!!.moveToState(Lifecycle.State.STARTED)
        assertFalse(AuroraState.launcherVisible)
    }

    @Test fun theWallpaperSettingPicksTheBackground() {
        // "system" paints nothing, so the device wallpaper shows through.
        val expected = mapOf("midnight" to SO.midnight, "glow" to SO.deep, "system" to Color.Transparent, "serveos" to Color(0xFF040B1C))
        for ((wallpaper, colour) in expected) {
            val act = launch(plain.copy(wallpaper = wallpaper))
            val view = act.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Reads one pixel near the top-left corner; the wallpaper name is the failure message.
            assertEquals(wallpaper, colour.toArgb(), bitmap.getPixel(1, 1))
        }
    }

    @Test fun theStartupAnimationPlaysInEachStyleAndATapSkipsIt() {
        rule.mainClock.autoAdvance = false
        // When each style shows the ServeOS mark: standard after its branding, the others sooner.
        for ((style, at) in listOf("standard" to 2_600L, "reduced" to 1_500L, "static" to 800L)) {
            // seeded with only the style set, so every other field is at its default.
            launch(LauncherState(seeded = true, startupStyle = style))
            if (style == "standard") {
                rule.mainClock.advanceTimeBy(1_500)
                // The standard style shows its studio branding at 1.5 s, before the mark.
                rule.onNodeWithText("NORTHWIND STUDIOS").assertExists()
                rule.mainClock.advanceTimeBy(at - 1_500)
            } else rule.mainClock.advanceTimeBy(at)
            rule.onNodeWithText("SERVEOS").assertExists()
            rule.onRoot().performClick()
            // A tap ends the animation within 100 ms.
            rule.mainClock.advanceTimeBy(100)
            rule.onNodeWithText("SERVEOS").assertDoesNotExist()
            // Skipping still records the intro as seen.
            assertTrue(awaitStored { it.introSeen }.introSeen)
        }
    }

    @Test fun theStartupAnimationEndsByItselfAndPreviewPlaysItAgain() {
        rule.mainClock.autoAdvance = false
        // 3500 ms duration: the mark shows at 3.0 s and is gone by 4.0 s.
        val act = launch(LauncherState(seeded = true, startupDurationMs = 3500))
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText("SERVEOS").assertExists()
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("SERVEOS").assertDoesNotExist()
        assertTrue(awaitStored { it.introSeen }.introSeen)
        // replayIntro plays the animation again after it has been seen.
        act.replayIntro()
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText("SERVEOS").assertExists()
    }

    @Test fun theStartupRule() {
        val unseen = LauncherState()
        val seen = LauncherState(introSeen = true, lastBootCount = 3)
        // Unseen plays; disabled never plays; seen at boot count 3 with lastBootCount 3 stays
        // quiet; boot count 4 plays again unless introOnBoot or startupEnabled is off.
        assertTrue(shouldPlayIntro(unseen, 3))
        assertFalse(shouldPlayIntro(unseen.copy(startupEnabled = false), 3))
        assertFalse(shouldPlayIntro(seen, 3))
        assertTrue(shouldPlayIntro(seen, 4))
        assertFalse(shouldPlayIntro(seen.copy(introOnBoot = false), 4))
        assertFalse(shouldPlayIntro(seen.copy(startupEnabled = false), 4))

        // A phone restart plays it at the next start, and that start records the boot.
        rule.mainClock.autoAdvance = false
        // Boot count 4 is above the stored 3, so the next launch treats it as a restart.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 4)
        launch(seen)
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText("SERVEOS").assertExists()
        rule.onRoot().performClick()
        // The start that played stores the new boot count.
        assertEquals(4, awaitStored { it.lastBootCount == 4 }.lastBootCount)
        launch(null)
        rule.mainClock.advanceTimeBy(3_000)
        // The count now matches, so the relaunch plays nothing.
        rule.onNodeWithText("SERVEOS").assertDoesNotExist()
    }

    private fun MainActivity.back() {
        // Goes through the dispatcher, so the activity's back callbacks close the overlay.
        onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
    }

    @Test fun eachOverlayOpensFromTheHomeAndCloses() {
        val act = launch()
        // Default gestures: swipe up opens the drawer, swipe down opens search, a long press opens
        // settings.
        rule.onRoot().performTouchInput { swipeUp() }
        rule.onNodeWithText("Find an application").assertIsDisplayed()
        act.back()
        rule.onRoot().performTouchInput { swipeDown() }
        rule.onNodeWithText("Ask ServeAI anything…").assertIsDisplayed()
        act.back()
        rule.onNodeWithText("Ask ServeAI anything…").assertDoesNotExist()
        rule.onRoot().performTouchInput { longClick() }
        rule.onNodeWithText("Settings").assertIsDisplayed()
        scrollTo("Add a widget").performClick()
        rule.onNodeWithText("Add widget").assertIsDisplayed()
        rule.onNodeWithText("Close").performClick()
        assertEquals(Overlay.NONE, act.overlay.value)
        act.openSettings()
        rule.waitForIdle()
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("Settings").assertDoesNotExist()
        act.openStore(null)
        rule.waitForIdle()
        rule.onNodeWithText("APP STORE").assertIsDisplayed()
        rule.onNodeWithText("‹ EXIT").performClick()
        rule.onNodeWithText("APP STORE").assertDoesNotExist()
        // Bumping assistantSignal is what opens the assistant overlay.
        act.assistantSignal.intValue++
        rule.waitForIdle()
        rule.onNodeWithText("AURORA").assertIsDisplayed()
        act.back()
        rule.onNodeWithText("AURORA").assertDoesNotExist()
        // The wake service starts the home with ACTION_ASSISTANT.
        val again = launch(null, homeIntent().setAction(ACTION_ASSISTANT))
        rule.onNodeWithText("AURORA").assertIsDisplayed()
        assertEquals(Overlay.ASSISTANT, again.overlay.value)
    }

    @Test fun eachGestureSettingDoesWhatItSays() {
        val cases = listOf(
            Triple("drawer", "search", Overlay.DRAWER to Overlay.SEARCH),
            Triple("search", "drawer", Overlay.SEARCH to Overlay.DRAWER),
            Triple("none", "settings", Overlay.NONE to Overlay.SETTINGS),
            Triple("none", "none", Overlay.NONE to Overlay.NONE),
        )
        for ((up, down, expected) in cases) {
            // Each case sets both gesture settings; "none" leaves the overlay at NONE.
            val act = launch(plain.copy(swipeUp = up, swipeDown = down))
            rule.onRoot().performTouchInput { swipeUp() }
            assertEquals("swipe up: $up", expected.first, act.overlay.value)
            // Reset so the swipe down starts from the home.
            act.overlay.value = Overlay.NONE
            rule.waitForIdle()
            rule.onRoot().performTouchInput { swipeDown() }
            assertEquals("swipe down: $down", expected.second, act.overlay.value)
        }
    }
}
