/*
 * Tests LauncherViewModel's layout rules and LauncherStore's encoding against the app's real view
 * model and DataStore. Each test launches with a chosen state, calls view model methods, and reads
 * vm.settled() as the resulting state. The last test writes raw strings under the state_v1 key to
 * check that decoding falls back to defaults on bad input and clamps out-of-range values.
 */
package org.weldador.serveos

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.weldador.serveos.data.Folder
import org.weldador.serveos.data.LauncherState
import org.weldador.serveos.data.LauncherStore
import org.weldador.serveos.data.WidgetEntry
import org.weldador.serveos.data.serveDataStore

/** The layout rules of LauncherViewModel and the encoding of LauncherStore, through the app's own view model and DataStore. */
class LauncherViewModelTest : AppTestBase() {
    /**
     * Twenty distinct keys p1 to p20 in the package/package.Main form.
     */
    private val k = (1..20).map { "p$it/p$it.Main" }

    /**
     * toggleDock adds a missing key and removes a present one. The seventh add is ignored once six
     * are docked, and removing k[0] shifts the rest forward.
     */
    @Test fun dockTakesSixAppsAtMost() {
        val vm = launch().vm
        k.take(7).forEach(vm::toggleDock)
        assertEquals(k.take(6), vm.settled().dock)
        vm.toggleDock(k[0])
        assertEquals(k.subList(1, 6), vm.settled().dock)
    }

    /**
     * With 3 columns, a page of 15 counts as full, so k[16] skips page 1 and lands after k[15].
     * k[0] is already placed and is not added again. When every page is full, a new page is
     * appended.
     */
    @Test fun addToHomeTakesTheFirstPageWithAFreeSlot() {
        val full = k.take(15)
        val vm = launch(plain.copy(columns = 3, pages = listOf(full, listOf(k[15]), emptyList()))).vm
        vm.addToHome(k[16])
        vm.addToHome(k[0])
        assertEquals(listOf(full, listOf(k[15], k[16]), emptyList()), vm.settled().pages)
        vm.update { it.copy(pages = listOf(full)) }
        vm.addToHome(k[16])
        assertEquals(listOf(full, listOf(k[16])), vm.settled().pages)
    }

    /**
     * move shifts a key within whichever list holds it, dock or page. Offsets past either end are
     * clamped, so -5 from index 2 lands at 0.
     */
    @Test fun moveIsClampedAtTheEnds() {
        val vm = launch(plain.copy(dock = k.take(3), pages = listOf(k.subList(3, 6)))).vm
        vm.move(k[0], -1)
        vm.move(k[2], 1)
        assertEquals(k.take(3), vm.settled().dock)
        vm.move(k[0], 1)
        vm.move(k[5], -5)
        val s = vm.settled()
        assertEquals(listOf(k[1], k[0], k[2]), s.dock)
        assertEquals(listOf(k[5], k[3], k[4]), s.pages[0])
    }

    /**
     * A blank name falls back to Folder. The folder:id entry takes the app's slot, and the app's
     * copy on page 2 is dropped. Adding k[1] twice keeps one copy and takes it off the page.
     * Deleting the folder puts its items back in its slot.
     */
    @Test fun foldersAreMadeFilledEmptiedAndDeleted() {
        val vm = launch(plain.copy(pages = listOf(listOf(k[0], k[1], k[2]), listOf(k[0], k[3])))).vm
        vm.newFolder(" ", k[0])
        var s = vm.settled()
        val f = s.folders.values.single()
        assertEquals(Folder(f.id, "Folder", listOf(k[0])), f)
        assertEquals(listOf(listOf("folder:${f.id}", k[1], k[2]), listOf(k[3])), s.pages)
        vm.addToFolder(f.id, k[1])
        vm.addToFolder(f.id, k[1])
        s = vm.settled()
        assertEquals(listOf(k[0], k[1]), s.folders.getValue(f.id).items)
        assertEquals(listOf("folder:${f.id}", k[2]), s.pages[0])
        vm.deleteFolder(f.id)
        s = vm.settled()
        assertEquals(emptyMap<String, Folder>(), s.folders)
        assertEquals(listOf(k[0], k[1], k[2]), s.pages[0])

        // k[9] is on no page, so its folder is appended to page 0; removing its only item deletes
        // both the folder and its page entry.
        vm.newFolder("Work", k[9])
        val g = vm.settled().folders.values.single()
        assertEquals("folder:${g.id}", vm.settled().pages[0].last())
        vm.removeFromFolder(g.id, k[9])
        s = vm.settled()
        assertFalse(s.folders.containsKey(g.id))
        assertFalse(s.pages.flatten().contains("folder:${g.id}"))
    }

    /**
     * removePage(0) leaves the pages unchanged. Removing page 1 appends its k[1] to the first page
     * and drops the duplicate k[0].
     */
    @Test fun removePageMergesItIntoTheFirst() {
        val vm = launch(plain.copy(pages = listOf(listOf(k[0]), listOf(k[1], k[0]), listOf(k[2])))).vm
        vm.removePage(0)
        vm.removePage(1)
        assertEquals(listOf(listOf(k[0], k[1]), listOf(k[2])), vm.settled().pages)
    }

    /**
     * recordSearch trims input, moves a repeat to the front, ignores blanks and keeps eight: after
     * q1 to q9, q5 moves first and q1 falls off. With keepSearchHistory false, nothing is
     * recorded.
     */
    @Test fun recentSearchesAreNewestFirstWithoutRepeatsAndAtMostEight() {
        val vm = launch().vm
        (1..9).forEach { vm.recordSearch("q$it") }
        vm.recordSearch(" q5 ")
        vm.recordSearch("  ")
        assertEquals(listOf("q5", "q9", "q8", "q7", "q6", "q4", "q3", "q2"), vm.settled().recentSearches)
        vm.update { it.copy(keepSearchHistory = false, recentSearches = emptyList()) }
        vm.recordSearch("secret")
        assertEquals(emptyList<String>(), vm.settled().recentSearches)
    }

    /**
     * Writes raw text straight into the preferences key the store reads, skipping encoding, then
     * returns the decoded state.
     */
    private fun storedFrom(raw: String): LauncherState {
        runBlocking { app.serveDataStore.edit { it[stringPreferencesKey("state_v1")] = raw } }
        return stored()
    }

    /**
     * A state with each field set must round-trip unchanged. Unparsable JSON, or a widget entry
     * with only h, falls back to the whole default state. An empty pages list becomes one empty
     * page. columns and iconSize are clamped: 9 to 6 and 10 to 40, or 1 to 3 and 120 to 76.
     */
    @Test fun storeKeepsEveryFieldAndFallsBackOnBadData() {
        val full = LauncherState(
            columns = 5, iconSize = 64, accent = 0xFF8957FF, clockStyle = "bold", use24h = true, showSeconds = true,
            reducedMotion = true, wallpaper = "glow", swipeUp = "search", swipeDown = "settings", weatherCity = "York",
            showLabels = false, greetingName = "Ana", dock = listOf(k[0]), pages = listOf(listOf(k[1], "folder:f1"), emptyList()),
            folders = mapOf("f1" to Folder("f1", "Work", listOf(k[2]))), widgets = listOf(WidgetEntry(7, 200)),
            recentSearches = listOf("maps"), keepSearchHistory = false, seeded = true, startupEnabled = false,
            startupStyle = "static", startupDurationMs = 7000, startupBranding = false, startupWelcome = false,
            startupSound = true, introSeen = true, introOnBoot = false, lastBootCount = 4, hideAppIcon = true,
            themedDock = false, weatherEnabled = false, wakeWord = true, popOver = true, auroraVoice = "en-us-x",
        )
        setState(full)
        assertEquals(full, stored())
        assertEquals(LauncherState(), storedFrom("not json"))
        assertEquals(LauncherState(), storedFrom("""{"widgets": [{"h": 100}]}"""))
        val s = storedFrom("""{"columns": 9, "iconSize": 10, "pages": []}""")
        assertEquals(listOf(emptyList<String>()), s.pages)
        assertEquals(6, s.columns)
        assertEquals(40, s.iconSize)
        val t = LauncherStore.decode("""{"columns": 1, "iconSize": 120}""")
        assertEquals(3 to 76, t.columns to t.iconSize)
    }
}
