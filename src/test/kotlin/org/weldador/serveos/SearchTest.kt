/*
 * Drives MainActivity's search overlay through the Compose test rule and checks which intent each
 * query produces by reading the shadow application's queue of started activities. Each test calls
 * search() first, which installs three apps, launches with a given state and opens the overlay.
 * field finds the text field, and enter() replaces its text and sends the IME action. started()
 * takes the next started activity off the queue, so each call uses up one intent and a later call
 * sees only newer starts. Recent searches are read back from stored state through awaitStored with
 * a predicate.
 */
package org.weldador.serveos

import android.app.SearchManager
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.weldador.serveos.ui.Overlay

/** The search screen, the ecosystem's service rows and ServeActivity. */
class SearchTest : AppTestBase() {
    /**
     * Set by search(); tests read its overlay and view model, so search() must run first.
     */
    private lateinit var act: MainActivity

    /**
     * The three labels are chosen so that "not" matches two apps, one at the start of its label
     * and one inside it, and "maps" matches exactly one.
     */
    private fun search(s: org.weldador.serveos.data.LauncherState = plain) {
        install("com.example.notes", "Notes")
        install("com.example.sticky", "Sticky Notes")
        install("com.example.maps", "Maps")
        act = launch(s)
        act.overlay.value = Overlay.SEARCH
        rule.waitForIdle()
    }

    /**
     * A getter, so the node is looked up again on each use; onNode fails unless exactly one node
     * has a set-text action.
     */
    private val field get() = rule.onNode(hasSetTextAction())

    /**
     * Null when nothing has been started since the last call.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * The IME action submits the query as Enter would; waitForIdle lets the resulting start and
     * state change land before anything is asserted.
     */
    private fun enter(text: String) {
        field.performTextReplacement(text)
        field.performImeAction()
        rule.waitForIdle()
    }

    @Test fun aQueryListsMatchingAppsPrefixFirstAndServices() {
        search()
        field.performTextInput("not")
        // "not" matches Notes and Sticky Notes but not Maps, so two rows carry "Open app".
        val titles = rule.onAllNodesWithText("Open app").fetchSemanticsNodes().size
        assertEquals(2, titles)
        val notes = rule.onNodeWithText("Notes").fetchSemanticsNode().boundsInRoot.top
        val sticky = rule.onNodeWithText("Sticky Notes").fetchSemanticsNode().boundsInRoot.top
        // Notes starts with the query and Sticky Notes only contains it, so Notes must be placed
        // higher on screen.
        assertEquals(true, notes < sticky)
        field.performTextReplacement("scripture")
        rule.onNodeWithText("ServeBible").assertExists()
        // No installed app matches "scripture", so only the service row appears, and its subtitle
        // ends in "Get" because that service's app is not installed.
        rule.onNodeWithText("Scripture and devotionals - Get").assertExists()
    }

    @Test fun enterStartsTheNamedAppOrTheLoneExactMatch() {
        search()
        enter("open notes")
        assertEquals("com.example.notes", started()?.component?.packageName)
        // Starting an app also closes the overlay.
        assertEquals(Overlay.NONE, act.overlay.value)
        // Reopened because the previous enter closed it.
        act.overlay.value = Overlay.SEARCH
        rule.waitForIdle()
        // "maps" matches only the Maps label, so Enter starts it.
        enter("maps")
        assertEquals("com.example.maps", started()?.component?.packageName)
    }

    @Test fun anythingElseOpensTheAiPageWithTheQueryEncoded() {
        search()
        enter("time in Tokyo")
        val i = started()!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        // Spaces in the query are encoded as %20 in the page address.
        assertEquals("https://www.launcher-site.example/ai/?q=time%20in%20Tokyo", i.dataString)
        // Even with an app labelled exactly Notes, Enter opens the AI page here, because Sticky
        // Notes matches the query too.
        enter("Notes")
        assertEquals("https://www.launcher-site.example/ai/?q=Notes", started()!!.dataString)
    }

    @Test fun searchTheWebSendsAWebSearch() {
        search()
        field.performTextInput("tide tables")
        rule.onNodeWithText("Search the web").performClick()
        val i = started()!!
        assertEquals(Intent.ACTION_WEB_SEARCH, i.action)
        // The web search gets the raw text, not the encoded form.
        assertEquals("tide tables", i.getStringExtra(SearchManager.QUERY))
    }

    @Test fun aServiceRowOpensItsAppWhenInstalledAndItsStorePageWhenNot() {
        search()
        field.performTextInput("devotionals")
        rule.onNodeWithText("ServeBible").performClick()
        val serve = started()!!
        // The row starts ServeActivity rather than the service's app, and the overlay closes.
        assertEquals(ServeActivity::class.java.name, serve.component?.className)
        assertEquals(Overlay.NONE, act.overlay.value)
        Robolectric.buildActivity(ServeActivity::class.java, serve).create()
        // With the service's app not installed, ServeActivity opens its store page.
        assertEquals("https://appstore.example/appstore/servebible/", started()!!.dataString)
        install("org.weldador.servebible", "ServeBible")
        Robolectric.buildActivity(ServeActivity::class.java, serve).create()
        // Once the app is installed, the same intent makes ServeActivity start an intent aimed at
        // that package.
        assertEquals("org.weldador.servebible", started()!!.`package`)
        Robolectric.buildActivity(ServeActivity::class.java, Intent(serve).putExtra(ServeActivity.EXTRA_SVC, "nope")).create()
        // An unknown service id in EXTRA_SVC starts nothing.
        assertNull(started())
    }

    @Test fun recentSearchesAreRecordedShownReusedAndCleared() {
        search()
        enter("weather in London")
        enter("time in Tokyo")
        // The newest search comes first.
        assertEquals(listOf("time in Tokyo", "weather in London"), awaitStored { it.recentSearches.size == 2 }.recentSearches)
        field.performTextReplacement("")
        rule.onNodeWithText("Recent").assertExists()
        rule.onNodeWithText("weather in London").performClick()
        // The text can now appear both in the field and in the list; onLast picks the last
        // matching node.
        rule.onAllNodesWithText("weather in London").onLast().assertExists()
        field.performTextReplacement("")
        rule.onNodeWithText("Clear").performClick()
        assertEquals(emptyList<String>(), awaitStored { it.recentSearches.isEmpty() }.recentSearches)
        rule.onNodeWithText("Recent").assertDoesNotExist()
    }

    @Test fun aBlankQueryDoesNothing() {
        search()
        enter("   ")
        assertNull(started())
        // A whitespace-only query is not added to the recent searches.
        assertEquals(emptyList<String>(), act.vm.settled().recentSearches)
    }
}
