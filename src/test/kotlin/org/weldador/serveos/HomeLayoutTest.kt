/*
 * Exercises the home screen through its Compose UI and checks the saved LauncherState. Apps are
 * installed into the shadow package manager, the activity is launched with a given state, and
 * gestures on the drawer, pages, dock and folders are followed by awaitStored checks on the
 * layout. Overlays and dialogs draw above the home, so top picks the last matching node to reach
 * the visible copy. menu opens an item's menu with a long press and clicks one entry.
 */
package org.weldador.serveos

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.onRoot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.weldador.serveos.ui.Overlay

/** The home layout: drawer, pages, dock, folders and the app menu. */
class HomeLayoutTest : AppTestBase() {
    /**
     * Layout key for an app in the package/package.Main form that the stored dock, pages and
     * folders hold, matching the activity names registered in the dock-seeding test.
     */
    private fun key(pkg: String) = "$pkg/$pkg.Main"

    /**
     * Three apps with different categories, so the drawer's Games filter matches exactly one.
     */
    private fun installSome() {
        install("com.example.notes", "Notes", ApplicationInfo.CATEGORY_PRODUCTIVITY)
        install("com.example.chess", "Chess", ApplicationInfo.CATEGORY_GAME)
        install("com.example.maps", "Maps", ApplicationInfo.CATEGORY_SOCIAL)
    }

    /** The last node showing [text]: an overlay's or a dialog's, above the home. */
    private fun top(text: String) = rule.onAllNodesWithText(text).onLast()

    /**
     * Null when nothing was started, so the assertion fails on null rather than throwing.
     */
    private fun startedPackage() = shadowOf(app).nextStartedActivity?.component?.packageName

    /**
     * Both steps use top because a label can appear on the home and in an open overlay at once,
     * and the menu item must be hit on the visible layer.
     */
    private fun menu(label: String, item: String) {
        top(label).performTouchInput { longClick() }
        top(item).performClick()
        rule.waitForIdle()
    }

    /**
     * Games keeps only Chess, Favorites shows the dock app Maps, and the query ot matches only
     * Notes. Starting an app closes the drawer, and a query matching nothing shows No apps.
     */
    @Test fun theDrawerFiltersGroupsAndStartsApps() {
        installSome()
        val act = launch(plain.copy(dock = listOf(key("com.example.maps"))))
        act.overlay.value = Overlay.DRAWER
        rule.waitForIdle()
        rule.onNodeWithText("3 installed").assertIsDisplayed()
        // Section letters for Chess, Maps and Notes; scrollTo brings each into view before the
        // display check.
        listOf("C", "M", "N").forEach { scrollTo(it).assertIsDisplayed() }
        rule.onNodeWithText("Games").performClick()
        top("Chess").assertIsDisplayed()
        rule.onNodeWithText("Notes").assertDoesNotExist()
        rule.onNodeWithText("Favorites").performClick()
        rule.onNodeWithText("Chess").assertDoesNotExist()
        top("Maps").assertIsDisplayed()
        rule.onNodeWithText("All").performClick()
        rule.onNodeWithText("Find an application").performTextInput("ot")
        rule.onNodeWithText("Maps").assertDoesNotExist()
        top("Notes").performClick()
        rule.waitForIdle()
        assertEquals("com.example.notes", startedPackage())
        assertEquals(Overlay.NONE, act.overlay.value)
        act.overlay.value = Overlay.DRAWER
        rule.waitForIdle()
        rule.onNodeWithText("Find an application").performTextInput("zzz")
        rule.onNodeWithText("No apps").assertIsDisplayed()
    }

    /**
     * Installs and uninstalls made while the drawer is open update its count and list without
     * reopening it.
     */
    @Test fun theDrawerFollowsInstallsAndRemovals() {
        installSome()
        val act = launch()
        act.overlay.value = Overlay.DRAWER
        rule.waitForIdle()
        install("com.example.radio", "Radio")
        waitForText("4 installed")
        scrollTo("Radio").assertIsDisplayed()
        uninstall("com.example.chess")
        waitForText("3 installed")
        rule.onNodeWithText("Chess").assertDoesNotExist()
    }

    /**
     * Each default role resolves to an app through the shadow package manager, and a first launch
     * with seeded false fills the dock from them.
     */
    @Test fun theDockIsSeededWithTheDefaultApps() {
        val defaults = listOf(
            Intent(Intent.ACTION_DIAL) to "com.example.dialer",
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MESSAGING) to "com.example.sms",
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER) to "com.example.web",
            Intent(MediaStore.ACTION_IMAGE_CAPTURE) to "com.example.camera",
        )
        // Notes matches no role, so it must stay out of the seeded dock.
        install("com.example.notes", "Notes")
        // Registered in reverse, yet the stored dock follows the order of defaults, so dock order
        // comes from the roles, not from install order.
        for ((intent, pkg) in defaults.reversed()) {
            install(pkg, pkg.substringAfterLast('.'))
            shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
            })
        }
        launch(plain.copy(seeded = false))
        val s = awaitStored { it.seeded }
        assertEquals(defaults.map { key(it.second) }, s.dock)
        rule.onNodeWithText("dialer").assertDoesNotExist() // the dock shows no labels
        rule.onAllNodesWithContentDescription("camera").onLast().assertIsDisplayed()
    }

    /**
     * Chess then Maps are added from the drawer, so page 0 holds them in that order. Move left
     * brings Maps to the front, and removing Chess leaves Maps, which still starts its app when
     * tapped on the page.
     */
    @Test fun appsArePlacedOnAPageMovedAndStartedFromIt() {
        installSome()
        val act = launch()
        for (label in listOf("Chess", "Maps")) {
            act.overlay.value = Overlay.DRAWER
            rule.waitForIdle()
            menu(label, "Add to home")
        }
        assertEquals(listOf(listOf(key("com.example.chess"), key("com.example.maps"))), awaitStored { it.pages[0].size == 2 }.pages)
        menu("Maps", "Move left")
        assertEquals(key("com.example.maps"), awaitStored { it.pages[0][0] == key("com.example.maps") }.pages[0][0])
        menu("Chess", "Remove from home")
        assertEquals(listOf(key("com.example.maps")), awaitStored { it.pages[0].size == 1 }.pages[0])
        act.overlay.value = Overlay.NONE
        rule.waitForIdle()
        rule.onNodeWithText("Maps").performClick()
        assertEquals("com.example.maps", startedPackage())
    }

    /**
     * Seven apps are offered, but the dock stops at six, keeping the first six in the order added.
     * A long press on a dock icon then offers Remove from dock, leaving five.
     */
    @Test fun theDockIsFilledFromTheAppMenuUpToSix() {
        val labels = (1..7).map { "App$it" }
        labels.forEach { install("com.example.${it.lowercase()}", it) }
        val act = launch()
        for (label in labels) {
            act.overlay.value = Overlay.DRAWER
            rule.waitForIdle()
            menu(label, "Add to dock")
        }
        assertEquals(labels.take(6).map { key("com.example.${it.lowercase()}") }, act.vm.settled().dock)
        act.overlay.value = Overlay.NONE
        rule.waitForIdle()
        labels.take(6).forEach { rule.onNodeWithContentDescription(it).assertIsDisplayed() }
        rule.onNodeWithContentDescription("App6").performClick()
        assertEquals("com.example.app6", startedPackage())
        rule.onAllNodesWithContentDescription("App1").onLast().performTouchInput { longClick() }
        top("Remove from dock").performClick()
        assertEquals(5, act.vm.settled().dock.size)
    }

    /**
     * One folder's life: made from Notes as Work, joined by Chess, renamed in edit mode, and
     * emptied of Chess by a tap in edit mode. It is then renamed and deleted from its menu. A
     * second folder is removed when its only app is taken out by a long press.
     */
    @Test fun aFolderIsMadeFilledRenamedOpenedEmptiedAndDeleted() {
        installSome()
        launch(plain.copy(pages = listOf(listOf(key("com.example.notes"), key("com.example.chess"), key("com.example.maps")))))
        menu("Notes", "New folder")
        top("Name").performTextInput("Work")
        top("OK").performClick()
        waitForText("Work")
        menu("Chess", "Add to Work")
        // single asserts exactly one folder exists; its id is kept to follow the folder through
        // renames.
        val id = awaitStored { it.folders.values.any { f -> f.items.size == 2 } }.folders.keys.single()
        // Open it, rename it in edit mode, and take an app out with a tap.
        rule.onNodeWithText("Work").performClick()
        top("Notes").assertIsDisplayed()
        top("Edit").performClick()
        top("Work").performTextReplacement("Games")
        top("Done").performClick()
        awaitStored { it.folders[id]?.name == "Games" }
        top("Edit").performClick()
        top("Chess").performClick()
        awaitStored { it.folders[id]?.items == listOf(key("com.example.notes")) }
        top("Close").performClick()
        // The folder menu renames and deletes; the apps go back on the page.
        menu("Games", "Rename")
        top("Name").performTextReplacement("Notes folder")
        top("OK").performClick()
        awaitStored { it.folders[id]?.name == "Notes folder" }
        menu("Notes folder", "Delete folder")
        // Deleting puts Notes back in the folder's slot, ahead of Maps.
        val s = awaitStored { it.folders.isEmpty() }
        assertEquals(listOf(key("com.example.notes"), key("com.example.maps")), s.pages[0])
        // A folder emptied by a long press goes with its last app.
        menu("Maps", "New folder")
        // Confirming without typing a name gives the default name Folder.
        top("OK").performClick()
        waitForText("Folder")
        rule.onNodeWithText("Folder").performClick()
        top("Maps").performTouchInput { longClick() }
        // Maps was the folder's only app, so taking it out removes the folder, and Maps is not put
        // back on the page.
        assertTrue(awaitStored { it.folders.isEmpty() }.pages[0] == listOf(key("com.example.notes")))
    }

    @Test fun pagesAreAddedShownAndRemovedFromSettings() {
        install("com.example.notes", "Notes")
        val act = launch(plain.copy(pages = listOf(listOf(key("com.example.notes")))))
        act.openSettings()
        rule.waitForIdle()
        scrollTo("Add home page").performClick()
        waitForText("Pages: 2 (plus the Serve Aurora page)")
        act.onBackPressedDispatcher.onBackPressed()
        // Advancing the test clock lets timed UI work after going back finish before the home is
        // checked.
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("Notes").assertDoesNotExist()
        act.openSettings()
        rule.waitForIdle()
        scrollTo("Remove last page").performClick()
        assertEquals(1, awaitStored { it.pages.size == 1 }.pages.size)
    }

    /**
     * A right swipe reaches the Serve Aurora page. Its ServeAI tile, whose app is not installed,
     * opens the store focused on ai.
     */
    @Test fun aServiceTileOpensTheStoreWhenItsAppIsMissing() {
        val act = launch()
        rule.onRoot().performTouchInput { swipeRight() }
        rule.onNodeWithText("Serve Aurora").assertIsDisplayed()
        rule.onNodeWithText("ServeAI").performClick()
        assertEquals(Overlay.STORE, act.overlay.value)
        assertEquals("ai", act.storeFocus.value)
    }
}
