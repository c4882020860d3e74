/*
 * Runs the App Store screen and UpdateChecker against the stub store server, pointing the catalog
 * feed elsewhere through a system property to test behaviour without a server. Buttons are found
 * through the row name next to them, and row and waitForText poll because catalog loads, downloads
 * and installs finish later. Tests that edit files in the stub's folder restore them in finally,
 * so later tests see the original catalog and APKs. Installs go through the shadow package
 * installer, with AskingInstallerSession answering the confirmation the user would give.
 */
package org.weldador.serveos

import android.app.NotificationManager
import android.app.Notification
import android.content.Intent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.weldador.serveos.store.UpdateChecker
import org.weldador.serveos.stubs.StubServers

/** The App Store and the update checker, against the stub store server. */
class StoreTest : AppTestBase() {
    /**
     * The system property read for the catalog feed address.
     */
    private val feed = "serveos.store.feed"

    private fun <T> withFeed(url: String, block: () -> T): T {
        val old = System.getProperty(feed)
        System.setProperty(feed, url)
        // The previous value is put back in finally, even when the block throws.
        try { return block() } finally { System.setProperty(feed, old) }
    }

    /**
     * A non-null id opens the store focused on that service's row.
     */
    private fun store(id: String? = null): MainActivity = launch().also {
        it.openStore(id)
        rule.waitForIdle()
    }

    /** The button of the row whose name is [name]. */
    private fun buttonOf(name: String, label: String) =
        rule.onNode(hasText(label) and hasAnySibling(hasText(name)))

    /** Waits until the list shows a row with [text], scrolled into view. */
    private fun row(text: String) = rule.waitUntil(5_000) { runCatching { scrollTo(text) }.isSuccess }

    @Test fun theStoreListsTheBuiltInCatalogThenTheServedOneOnRefresh() {
        // Nothing is expected to answer on port 1, so only the built-in catalog shows: entries
        // marked "Soon" and no "Get".
        withFeed("http://127.0.0.1:1/catalog/store.json") { store() }
        rule.onNodeWithText("ServeAI").assertExists()
        assertTrue(rule.onAllNodesWithText("Soon").fetchSemanticsNodes().isNotEmpty())
        rule.onNodeWithText("Get").assertDoesNotExist()
        // The property is restored by now, so Refresh reaches the stub server.
        scrollTo("Refresh").performClick()
        row("v1.2.0 · 0.0 MB")
        buttonOf("ServeAI", "Get").assertExists()
    }

    @Test fun openStoreFocusesTheServicesRow() {
        store("speedora")
        waitForText("v1.4.0 · 0.0 MB")
        rule.onNodeWithText("Speedora").assertIsDisplayed()
    }

    @Test fun getDownloadsChecksAndHandsTheApkToTheInstaller() {
        store()
        waitForText("v1.2.0 · 0.0 MB")
        buttonOf("ServeAI", "Get").performClick()
        waitForText("Waiting for Android's installer…")
        // The progress bar sits at 1 of 0..1, that is, full.
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo(1f, 0f..1f))).assertExists()
        // Exactly one installer session is open, for the ServeAI package.
        assertEquals("org.weldador.serveai", app.packageManager.packageInstaller.allSessions.single().appPackageName)
        // Android asks the user to confirm, and the user does.
        until { shadowOf(app).peekNextStartedActivity() != null }
        // The installer asks for confirmation by starting an activity with this action.
        assertEquals(AskingInstallerSession.CONFIRM, shadowOf(app).nextStartedActivity.action)
        install("org.weldador.serveai", "ServeAI", versionCode = 3)
        // The package is installed first so the answer finds it present.
        AskingInstallerSession.answer(installed = true)
        waitForText("Installed · open it below")
        buttonOf("ServeAI", "Open").assertExists()
    }

    @Test fun aWrongChecksumFailsAndInstallsNothing() {
        store()
        waitForText("v1.2.0 · 0.0 MB")
        val apk = File(StubServers.storeFolder, "apks/serveai-1.2.0.apk")
        val bytes = apk.readBytes()
        try {
            // One appended zero byte changes the checksum without touching the catalog.
            apk.writeBytes(bytes + 0)
            buttonOf("ServeAI", "Get").performClick()
            waitForText("Failed: checksum mismatch", substring = true)
        } finally {
            apk.writeBytes(bytes)
        }
        // The failed download leaves no installer session.
        assertEquals(0, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test fun anInstalledAppShowsOpenOrUpdate() {
        install("org.weldador.serveai", "ServeAI", versionCode = 3)
        install("org.weldador.servebible", "ServeBible", versionCode = 5)
        store()
        row("v2.0.1 · 0.0 MB")
        // ServeBible's installed code 5 is below the catalog's, so its row offers Update.
        buttonOf("ServeBible", "Update").assertExists()
        row("v1.2.0 · 0.0 MB")
        // ServeAI's installed code 3 makes its row offer Open, which starts that package.
        buttonOf("ServeAI", "Open").performClick()
        assertEquals("org.weldador.serveai", shadowOf(app).nextStartedActivity?.component?.packageName)
    }

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun theUpdateCheckerNotifiesOncePerNewerVersionAndStaysQuietOfflineOrOff() = runBlocking {
        install("org.weldador.servebible", "ServeBible", versionCode = 5)
        install("org.weldador.serveai", "ServeAI", versionCode = 3)
        // withFeed takes a plain block, so the suspend call is wrapped in its own runBlocking.
        withFeed("http://127.0.0.1:1/catalog/store.json") { runBlocking { UpdateChecker.check(app) } }
        assertEquals(0, notifications().size)
        UpdateChecker.check(app)
        // Only ServeBible is newer in the catalog, so one notification.
        val n = notifications().single()
        assertEquals("ServeBible 2.0.1 is available", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(Intent.ACTION_VIEW, shadowOf(n.contentIntent).savedIntent.action)
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // Same version again after cancelling: no second notification.
        UpdateChecker.check(app)
        assertEquals(0, notifications().size)
        val catalog = File(StubServers.storeFolder, "catalog.json")
        val text = catalog.readText()
        try {
            // Raises ServeBible's catalog code from 7 to 8 so a newer version exists.
            catalog.writeText(text.replace("\"versionCode\": 7", "\"versionCode\": 8"))
            // The "enabled" flag in the "serve_updates" preferences turns the checker off.
            app.getSharedPreferences("serve_updates", 0).edit().putBoolean("enabled", false).commit()
            UpdateChecker.check(app)
            assertEquals(0, notifications().size)
            app.getSharedPreferences("serve_updates", 0).edit().putBoolean("enabled", true).commit()
            UpdateChecker.check(app)
            // Turned back on, the checker notifies for the newer version.
            assertTrue(notifications().single().extras.getString(Notification.EXTRA_TITLE)!!.startsWith("ServeBible"))
        } finally {
            catalog.writeText(text)
        }
    }
}
