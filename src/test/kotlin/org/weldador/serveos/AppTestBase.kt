package org.weldador.serveos

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.Process
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.startup.InitializationProvider
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.common.collect.Multimap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import org.weldador.serveos.data.LauncherState
import org.weldador.serveos.data.LauncherStore
import org.weldador.serveos.stubs.StubServers

/** Starts the app as Android starts a home app, over a stored state and installed apps that a test sets. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [StartingLauncherApps::class, RecordingWallpaperManager::class, AskingInstallerSession::class])
abstract class AppTestBase {
    @get:Rule val rule: ComposeTestRule = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    val store = LauncherStore(app)
    /** A state that starts straight to the home: intro seen, dock seeded. */
    val plain = LauncherState(introSeen = true, seeded = true)

    @Before fun start() {
        StubServers.start()
        // Robolectric starts no declared provider by itself; Android starts this one with the app.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    fun setState(s: LauncherState) = runBlocking { store.update { s } }

    fun stored(): LauncherState = runBlocking { store.state.first() }

    var scenario: ActivityScenario<MainActivity>? = null

    /** Starts the home over [s] (over what is stored when null) and waits until it shows them; a home started before is closed first. */
    fun launch(s: LauncherState? = plain, intent: Intent = homeIntent()): MainActivity {
        scenario?.close()
        if (s != null) setState(s)
        lateinit var act: MainActivity
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity { act = it }
        // The app list and the stored state load off the main thread.
        val installed = app.getSystemService(LauncherApps::class.java).getActivityList(null, Process.myUserHandle()).size
        until { act.vm.repo.apps.value.size == installed && act.vm.state.value == stored() }
        return act
    }

    @After fun close() {
        scenario?.close()
    }

    fun homeIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        .setClassName(app, MainActivity::class.java.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Installs a launchable app with one activity, "<pkg>/<pkg>.Main". */
    fun install(pkg: String, label: String, category: Int = ApplicationInfo.CATEGORY_UNDEFINED, versionCode: Long = 1) {
        val appInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; this.category = category }
        val ai = ActivityInfo().apply {
            packageName = pkg; name = "$pkg.Main"; nonLocalizedLabel = label; applicationInfo = appInfo; exported = true
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg; applicationInfo = appInfo; activities = arrayOf(ai); longVersionCode = versionCode
        })
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
            ResolveInfo().apply { activityInfo = ai },
        )
        val internal = LauncherActivityInfoInternal(ai, IncrementalStatesInfo(false, 1f, 0), Process.myUserHandle())
        val info = ReflectionHelpers.callConstructor(
            LauncherActivityInfo::class.java, from(Context::class.java, app), from(LauncherActivityInfoInternal::class.java, internal),
        )
        shadowOf(app.getSystemService(LauncherApps::class.java)).addActivity(Process.myUserHandle(), info)
        shadowOf(app.getSystemService(LauncherApps::class.java)).notifyPackageAdded(pkg)
    }

    fun uninstall(pkg: String) {
        val list: Multimap<*, LauncherActivityInfo> = ReflectionHelpers.getStaticField(ShadowLauncherApps::class.java, "activityList")
        list.values().removeIf { it.componentName.packageName == pkg }
        shadowOf(app.packageManager).deletePackage(pkg)
        shadowOf(app.getSystemService(LauncherApps::class.java)).notifyPackageRemoved(pkg)
    }

    /** Waits until [check] passes, running the main looper meanwhile. */
    fun until(check: () -> Boolean) {
        repeat(500) {
            idle()
            if (check()) return
            Thread.sleep(10)
        }
        error("Waited in vain")
    }

    /** Waits until the stored state passes [check]. */
    fun awaitStored(check: (LauncherState) -> Boolean): LauncherState {
        until { check(stored()) }
        return stored()
    }

    /** Waits until every update the view model was given before is stored, and returns the state. */
    fun LauncherViewModel.settled(): LauncherState {
        val reached = AtomicBoolean(false)
        update { reached.set(true); it }
        until { reached.get() }
        return stored()
    }

    /** Waits until a node shows [text]. */
    fun waitForText(text: String, substring: Boolean = false) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the vertical list on the screen until a node showing [text] lies inside it, and returns that node. */
    fun scrollTo(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        val list = rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        list.performScrollToNode(hasText(text, substring))
        val view = list.fetchSemanticsNode().boundsInRoot
        repeat(30) {
            val nodes = rule.onAllNodesWithText(text, substring)
            // A node composed ahead of the list's viewport has no bounds yet.
            val i = nodes.fetchSemanticsNodes().indexOfFirst { !it.boundsInRoot.isEmpty }
            val b = if (i >= 0) nodes[i].fetchSemanticsNode().boundsInRoot else null
            val dy = when {
                b == null -> view.height / 2
                b.bottom > view.bottom -> b.bottom - view.bottom
                b.top < view.top -> b.top - view.top
                else -> return nodes[i]
            }
            list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, dy) }
        }
        error("No node shows $text")
    }

    /** Clicks the switch beside [label]. */
    fun toggle(label: String) {
        val y = scrollTo(label).fetchSemanticsNode().boundsInRoot.center.y
        val switches = rule.onAllNodes(isToggleable())
        switches[switches.fetchSemanticsNodes().indexOfFirst { y in it.boundsInRoot.top..it.boundsInRoot.bottom }].performClick()
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }
}
