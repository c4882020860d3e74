/*
 * Opens the settings overlay, changes each setting by clicking, toggling or typing, and checks the
 * view model's settled state. Most tests then launch again with null and expect the earlier
 * choices on screen or in stored(). Effects outside the app are seen through shadows:
 * RecordingWallpaperManager, the queue of started activities, RoleManager and the package
 * manager's component state. Rows are found by label with scrollTo, toggle and waitForText from
 * AppTestBase, so the tests depend on the exact wording of each label.
 */
package org.weldador.serveos

import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.weldador.serveos.R
import org.weldador.serveos.data.LauncherState
import org.weldador.serveos.designsystem.SO
import org.weldador.serveos.ui.Overlay

/** The settings screen: each setting changes what it says and is still there after a restart. */
class SettingsTest : AppTestBase() {
    /**
     * openSettings alone does not settle the UI; waitForIdle must follow before nodes are queried.
     */
    private fun settings(s: LauncherState? = plain): MainActivity = launch(s).also {
        it.openSettings()
        rule.waitForIdle()
    }

    /** Clicks the node showing [label], scrolled into view. */
    private fun click(label: String) {
        // performScrollTo puts the found node on screen before the click.
        scrollTo(label).performScrollTo().performClick()
    }

    @Test fun appearanceSettingsChangeTheHomeAndStay() {
        val act = settings()
        click("Midnight")
        click("Bold")
        toggle("24-hour clock")
        toggle("Show seconds")
        scrollTo("Your name")
        // The label can match more than one node; onLast picks the last. The padded input is
        // expected back trimmed.
        rule.onAllNodesWithText("Your name").onLast().performTextInput("  Ana ")
        click("Save")
        click("Set ServeOS as device wallpaper")
        // The wallpaper shadow records the resource id the app passed to setResource.
        assertEquals(R.drawable.space_bg, RecordingWallpaperManager.resource)
        click("+ Custom wallpaper")
        // A custom wallpaper is handed to the system picker rather than chosen in the app.
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(app).nextStartedActivity.action)
        val s = act.vm.settled()
        assertEquals(listOf("midnight", "bold", "Ana"), listOf(s.wallpaper, s.clockStyle, s.greetingName))
        assertTrue(s.use24h && s.showSeconds)
        launch(null)
        // After the restart the greeting contains the saved name, so the match is by substring.
        rule.onNodeWithText("Ana", substring = true).assertExists()
    }

    @Test fun anAccentSwatchSetsTheAccent() {
        val act = settings()
        // The swatches are the clickable circles in the Appearance row; the fourth is Violet.
        val swatches = rule.onAllNodes(SemanticsMatcher("swatch") { n ->
            n.config.contains(SemanticsActions.OnClick) && n.size.width == n.size.height && n.size.width > 0 && n.children.isEmpty()
        })
        // The swatch at index 3 is expected to set SO.accents[3], so swatch order must follow
        // SO.accents.
        swatches[3].performClick()
        assertEquals(SO.accents[3], act.vm.settled().accent)
        launch(null)
        assertEquals(SO.accents[3], stored().accent)
    }

    @Test fun homeScreenSettingsChangeTheGridAndStay() {
        install("com.example.notes", "Notes")
        // One home page holding the Notes activity, so a labelled icon is on the home screen.
        val act = settings(plain.copy(pages = listOf(listOf("com.example.notes/com.example.notes.Main"))))
        scrollTo("Grid columns: 4")
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // The first slider is the column count; 5f becomes 5 columns.
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        // 64.7f ends up as 64, not 65, so the value is not rounded to the nearest whole number.
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(64.7f) }
        // The labels update after recomposition, so the test waits for them.
        waitForText("Grid columns: 5")
        waitForText("Icon size: 64")
        toggle("Show app labels")
        toggle("ServeOS dock icons")
        val s = act.vm.settled()
        assertEquals(listOf(5, 64, false, false), listOf(s.columns, s.iconSize, s.showLabels, s.themedDock))
        launch(null)
        // With labels off, the Notes label is gone from the home screen after the restart.
        rule.onNodeWithText("Notes").assertDoesNotExist()
        assertEquals(64, stored().iconSize)
    }

    @Test fun gestureSettingsAndReducedMotionStay() {
        val act = settings()
        // This option sets the swipe-up action to "search".
        click("ServeAI search")
        scrollTo("Reduced motion")
        // "Settings" appears in more than one node; onLast picks the swipe-down option, which the
        // assertion then reads as "settings".
        rule.onAllNodesWithText("Settings").onLast().performClick()
        toggle("Reduced motion")
        val s = act.vm.settled()
        assertEquals(listOf("search", "settings", "true"), listOf(s.swipeUp, s.swipeDown, s.reducedMotion.toString()))
        val again = launch(null)
        rule.onRoot().performTouchInput { swipeUp() }
        // The restored swipe-up setting opens the search overlay.
        assertEquals(Overlay.SEARCH, again.overlay.value)
    }

    @Test fun startupSettingsStayAndPreviewPlaysTheAnimation() {
        val act = settings()
        // Each toggle flips its default, so the expected state shows the defaults inverted: sound
        // turns on, the others off.
        toggle("Startup animation")
        click("Static logo")
        // "Long" sets the duration to 7000 ms.
        click("Long")
        toggle("Show Serve Aurora branding")
        toggle("Show welcome message")
        toggle("Startup sound")
        toggle("Play intro after the phone restarts")
        val s = act.vm.settled()
        // Both sides copy only the startup fields into a fresh LauncherState, so the other fields
        // stay at their defaults and do not affect the comparison.
        assertEquals(
            LauncherState(startupEnabled = false, startupStyle = "static", startupDurationMs = 7000, startupBranding = false,
                startupWelcome = false, startupSound = true, introOnBoot = false),
            LauncherState(startupEnabled = s.startupEnabled, startupStyle = s.startupStyle, startupDurationMs = s.startupDurationMs,
                startupBranding = s.startupBranding, startupWelcome = s.startupWelcome, startupSound = s.startupSound, introOnBoot = s.introOnBoot),
        )
        val preview = scrollTo("Preview startup animation")
        // With auto-advance off, time moves only through advanceTimeBy.
        rule.mainClock.autoAdvance = false
        preview.performClick()
        // 800 ms is when the static style shows the mark, which the startup setting just chose.
        rule.mainClock.advanceTimeBy(800)
        rule.onNodeWithText("SERVEOS").assertExists()
        // The preview plays even with the startup animation turned off, and the settings overlay
        // is closed.
        assertEquals(Overlay.NONE, act.overlay.value)
    }

    @Test fun weatherSettingsSaveTheCityAndTurnItOff() {
        val act = settings()
        scrollTo("Weather city")
        // The padded city is expected back trimmed.
        rule.onNodeWithText("Weather city").performTextInput(" York ")
        click("Save weather")
        assertEquals("York", act.vm.settled().weatherCity)
        act.overlay.value = Overlay.NONE
        // The home weather line ends with the saved city; waitForText allows for it to show up
        // later.
        waitForText("42° Fog · York")
        act.openSettings()
        rule.waitForIdle()
        click("Use Aurora")
        // "Use Aurora" stores an empty city.
        assertEquals("", act.vm.settled().weatherCity)
        toggle("Show weather on the home screen")
        assertEquals(false, act.vm.settled().weatherEnabled)
        launch(null)
        // With weather off, no node shows a degree sign.
        rule.onNodeWithText("°", substring = true).assertDoesNotExist()
    }

    @Test fun searchHistorySettingsClearIt() {
        val act = settings(plain.copy(recentSearches = listOf("maps", "news")))
        click("Clear search history")
        assertEquals(emptyList<String>(), act.vm.settled().recentSearches)
        // The history is refilled directly so the toggle's effect on existing entries can be seen:
        // turning it off also empties the list.
        act.vm.update { it.copy(recentSearches = listOf("maps")) }
        toggle("Keep recent searches on this phone")
        val s = act.vm.settled()
        assertEquals(false to emptyList<String>(), s.keepSearchHistory to s.recentSearches)
    }

    @Test fun theHomeAppIsAskedForAndTheIconHidden() {
        val roles = shadowOf(app.getSystemService(RoleManager::class.java))
        // The role must be available before the settings screen can ask for it.
        roles.addAvailableRole(RoleManager.ROLE_HOME)
        settings()
        scrollTo("ServeOS is not your default home screen yet.")
        click("Set as default home app")
        // The request goes to the system's role request screen.
        assertEquals("android.app.role.action.REQUEST_ROLE", shadowOf(app).nextStartedActivity.action)
        // Holding the role changes what the settings screen says after the relaunch.
        roles.addHeldRole(RoleManager.ROLE_HOME)
        launch(null).openSettings()
        rule.waitForIdle()
        scrollTo("ServeOS is your default home screen.")
        toggle("Hide ServeOS icon from the app list")
        // Waits for the setting to be stored before the component state is read.
        awaitStored { it.hideAppIcon }
        val icon = ComponentName(app, "org.weldador.serveos.LauncherIcon")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(icon))
        toggle("Hide ServeOS icon from the app list")
        awaitStored { !it.hideAppIcon }
        // Turning it back sets the component to DEFAULT, not ENABLED.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.packageManager.getComponentEnabledSetting(icon))
    }
}
