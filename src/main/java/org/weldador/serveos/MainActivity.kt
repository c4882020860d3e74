/*
 * Runs the home screen. On create it reads the stored launcher state once, sets the assistant's
 * pop-over flag, starts the wake-word service and decides whether the startup animation plays,
 * then draws LauncherRoot with the animation on top until it ends. UI code calls the public
 * methods, which either flip Compose state (overlay, storeFocus, assistantSignal) or write the
 * view model's state through vm.update. Widgets go through an AppWidgetHost that listens only
 * between onStart and onStop, and a bind that needs the user's consent continues in an
 * activity-result callback. Actions that need the microphone wait in afterMic until the permission
 * result comes back.
 */
package org.weldador.serveos

import android.Manifest
import android.app.WallpaperManager
import android.app.role.RoleManager
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.weldador.serveos.data.LauncherState
import org.weldador.serveos.data.LauncherStore
import org.weldador.serveos.data.WidgetEntry
import org.weldador.serveos.integrations.Ecosystem
import org.weldador.serveos.startup.ServeOSStartupScreen
import org.weldador.serveos.startup.ServeOSStartupSettings
import org.weldador.serveos.store.UpdateChecker
import org.weldador.serveos.ui.LauncherRoot
import org.weldador.serveos.ui.Overlay
import org.weldador.serveos.voice.ACTION_ASSISTANT
import org.weldador.serveos.voice.AuroraState
import org.weldador.serveos.voice.resumeAuroraWake
import org.weldador.serveos.voice.startAuroraWake
import org.weldador.serveos.voice.stopAuroraWake
import org.weldador.serveos.voice.voskListen

const val FOLDER_PREFIX = "folder:"

/**
 * The startup animation plays when it is on and the intro has not been seen yet, or, with
 * introOnBoot, on the first start after the phone restarted.
 */
fun shouldPlayIntro(s: LauncherState, bootCount: Int): Boolean =
    s.startupEnabled && (!s.introSeen || (s.introOnBoot && s.lastBootCount != bootCount))

/**
 * Copies the five startup fields of the stored state into the settings the startup screen takes;
 * used both on create and by replayIntro.
 */
private fun LauncherState.introSettings() =
    ServeOSStartupSettings(startupStyle, startupDurationMs, startupBranding, startupWelcome, startupSound)

/** The home screen activity. */
class MainActivity : ComponentActivity() {
    // Activity-scoped view model: vm.state feeds the theme accent and is read directly by
    // replayIntro and resumeWake, and vm.update saves every state change made here.
    val vm: LauncherViewModel by viewModels()
    // Which overlay the UI shows; openSettings and openStore set it.
    val overlay = mutableStateOf(Overlay.NONE)
    /** The store row that openStore(id) focuses; "" focuses none. */
    val storeFocus = mutableStateOf("")
    /** Each change opens the assistant. */
    val assistantSignal = mutableIntStateOf(0)
    /** Whether this app holds the home role, read again on every resume. */
    val homeRole = mutableStateOf(false)
    /** The startup animation while it plays. */
    private val intro = mutableStateOf<ServeOSStartupSettings?>(null)
    /** Set once the stored state has said whether the startup animation plays. */
    private val started = mutableStateOf(false)

    private val widgetManager by lazy { AppWidgetManager.getInstance(this) }
    // The host id ties the widget ids allocated here to this host.
    private val widgetHost by lazy { AppWidgetHost(this, WIDGET_HOST_ID) }
    // Widget id waiting on the bind-consent screen, -1 before any; the bindWidget callback reads
    // whichever id was set last.
    private var pendingWidget = -1
    // With consent the pending id is placed on the home screen; otherwise it is deleted so the
    // allocated id does not stay in the host.
    private val bindWidget = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == RESULT_OK) placeWidget(pendingWidget) else widgetHost.deleteAppWidgetId(pendingWidget)
    }
    // Continuation to run after the microphone permission is granted; only setWakeWord sets it.
    private var afterMic: (() -> Unit)? = null
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) afterMic?.invoke()
        // Cleared on either outcome, so a later grant cannot replay an old action.
        afterMic = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An activity started by an assistant request opens the assistant at once.
        handleIntent(intent)
        UpdateChecker.schedule(this)
        lifecycleScope.launch {
            // Reads the saved state straight from a new LauncherStore, so the decisions below use
            // what was stored before this start.
            val s = LauncherStore(this@MainActivity).state.first()
            AuroraState.popOver = s.popOver
            // Starts the wake service only if it is turned on and the permission is still granted;
            // a revoked permission leaves it off without asking.
            if (s.wakeWord && hasMic()) startAuroraWake(this@MainActivity)
            // Example: enabled, introSeen true, introOnBoot true, lastBootCount 5 and boot count
            // now 6 plays the animation; with the count still 5 it does not.
            if (shouldPlayIntro(s, bootCount())) intro.value = s.introSettings()
            // Set after the intro decision, so the home screen is never drawn before the animation
            // that should cover it is known.
            started.value = true
        }
        setContent {
            val s by vm.state.collectAsState()
            MaterialTheme(colorScheme = darkColorScheme(primary = Color(s.accent))) {
                // Draws nothing until the stored state is read, so the home screen does not flash
                // before the intro.
                if (started.value) {
                    LauncherRoot(this)
                    // Drawn over LauncherRoot; its completion callback clears it and records it as
                    // seen.
                    intro.value?.let { ServeOSStartupScreen(it, quick = false) { finishIntro() } }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(i: Intent?) {
        // A counter rather than a flag gives each request a new value, so repeated assistant
        // requests each open it again.
        if (i?.action == ACTION_ASSISTANT) assistantSignal.intValue++
    }

    override fun onStart() {
        super.onStart()
        // Widgets get updates only while the activity is visible; onStop stops this.
        widgetHost.startListening()
    }

    override fun onResume() {
        super.onResume()
        // Checked on each resume because the home app can be changed in system settings while this
        // activity is away.
        homeRole.value = holdsHomeRole()
    }

    override fun onStop() {
        super.onStop()
        widgetHost.stopListening()
    }

    // Defaults to 0 where the setting is missing, so every start then counts as the same boot.
    private fun bootCount() = Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT, 0)

    private fun finishIntro() {
        intro.value = null
        val boot = bootCount()
        // Storing the current boot count keeps introOnBoot from playing again until the count
        // changes.
        vm.update { it.copy(introSeen = true, lastBootCount = boot) }
    }

    fun replayIntro() {
        // Takes the current view-model settings, so changed startup options show at once;
        // finishing it also marks the intro as seen.
        intro.value = vm.state.value.introSettings()
    }

    fun openSettings() {
        overlay.value = Overlay.SETTINGS
    }

    fun openStore(id: String?) {
        // Null becomes empty, which focuses no row.
        storeFocus.value = id.orEmpty()
        overlay.value = Overlay.STORE
    }

    /** Starts the installed app of a store row: its package, or the service's, or the app with that label. */
    fun launchApp(name: String, pkg: String?, id: String?) {
        // An explicit package wins; otherwise the Ecosystem service with that id supplies one, and
        // p stays null if neither matches.
        val p = pkg ?: Ecosystem.services.firstOrNull { it.id == id }?.pkg
        // Launches the first installed app matching that package or the exact label; with no match
        // nothing happens, and the launch result is ignored.
        vm.repo.apps.value.firstOrNull { it.pkg == p || it.label == name }?.let { vm.repo.launch(it) }
    }

    // ---------- Widgets ----------
    fun installedWidgets(): List<AppWidgetProviderInfo> = widgetManager.installedProviders

    /** Binds a new widget id to the provider, asking the user where Android wants that. */
    fun addWidget(info: AppWidgetProviderInfo) {
        // Each new widget gets a fresh host id, deleted again in bindWidget if binding is refused.
        val id = widgetHost.allocateAppWidgetId()
        // Binds at once where the app already may; otherwise the system consent screen opens and
        // the result continues in bindWidget.
        if (widgetManager.bindAppWidgetIdIfAllowed(id, info.provider)) placeWidget(id)
        else {
            pendingWidget = id
            bindWidget.launch(
                Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
            )
        }
    }

    // Appends a WidgetEntry with 160 as its second value; an id already in the list is not checked
    // for.
    private fun placeWidget(id: Int) = vm.update { it.copy(widgets = it.widgets + WidgetEntry(id, 160)) }

    fun removeWidget(id: Int) {
        // Frees the id in the host before dropping its entry from the saved list.
        widgetHost.deleteAppWidgetId(id)
        vm.update { s -> s.copy(widgets = s.widgets.filter { it.id != id }) }
    }

    // Builds the view from the provider info the manager holds for that id.
    fun widgetView(id: Int): View = widgetHost.createView(this, id, widgetManager.getAppWidgetInfo(id))

    // ---------- Wallpaper and home app ----------
    fun applyServeWallpaper() {
        // Any failure to set the bundled wallpaper is dropped.
        runCatching { WallpaperManager.getInstance(this).setResource(R.drawable.space_bg) }
    }

    fun pickWallpaper() {
        // runCatching covers devices with no activity for the wallpaper picker.
        runCatching { startActivity(Intent(Intent.ACTION_SET_WALLPAPER)) }
    }

    // RoleManager exists only from API 29, so older systems get null here.
    private val roles get() = if (Build.VERSION.SDK_INT >= 29) getSystemService(RoleManager::class.java) else null

    // Without RoleManager, falls back to whether the default HOME activity resolves to this
    // package.
    private fun holdsHomeRole(): Boolean = roles?.isRoleHeld(RoleManager.ROLE_HOME)
        ?: (packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName == packageName)

    /** Asks for the home role, or opens the home settings where no role can be asked for. */
    fun requestDefaultLauncher() {
        val r = roles
        // Asks only when the role exists and is not held yet; held, unavailable or pre-29 all open
        // the home settings instead.
        if (r != null && r.isRoleAvailable(RoleManager.ROLE_HOME) && !r.isRoleHeld(RoleManager.ROLE_HOME)) {
            startActivity(r.createRequestRoleIntent(RoleManager.ROLE_HOME))
        } else runCatching { startActivity(Intent(Settings.ACTION_HOME_SETTINGS)) }
    }

    /** Hides or shows the app-list entry; the HOME entry stays. */
    fun setAppIconHidden(on: Boolean) {
        // Disabling the LauncherIcon component hides the entry, DEFAULT restores the manifest's
        // setting, and DONT_KILL_APP keeps this app running through the change.
        packageManager.setComponentEnabledSetting(
            ComponentName(this, "$packageName.LauncherIcon"),
            if (on) PackageManager.COMPONENT_ENABLED_STATE_DISABLED else PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
            PackageManager.DONT_KILL_APP,
        )
    }

    // ---------- Voice ----------
    fun hasMic(): Boolean = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    // The answer arrives in micPermission, which runs afterMic if granted.
    fun requestMic() = micPermission.launch(Manifest.permission.RECORD_AUDIO)

    fun resumeWake() {
        // Resumes only while the saved setting is on and the permission is held.
        if (vm.state.value.wakeWord && hasMic()) resumeAuroraWake(this)
    }

    /** Saves the wake word and starts or stops its service, asking for the microphone first. */
    fun setWakeWord(on: Boolean) {
        if (on && !hasMic()) {
            // Repeats this call after the grant, so the setting is saved only once permission
            // exists; a denial saves nothing.
            afterMic = { setWakeWord(true) }
            return requestMic()
        }
        vm.update { it.copy(wakeWord = on) }
        if (on) startAuroraWake(this) else stopAuroraWake(this)
    }

    fun canPopOver(): Boolean = Settings.canDrawOverlays(this)

    fun setPopOver(on: Boolean) {
        vm.update { it.copy(popOver = on) }
        AuroraState.popOver = on
        // The setting is saved and mirrored into AuroraState even without overlay permission; the
        // grant screen for this package then opens, and a failure to open it is ignored.
        if (on && !canPopOver()) {
            runCatching { startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))) }
        }
    }

    /** Listens for one phrase and hands its text to [onText]. */
    fun startVoice(onText: (String) -> Unit) {
        // Without permission it only asks; the listening request is not repeated after a grant.
        if (!hasMic()) return requestMic()
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            // Falls back to voskListen when the platform offers no recognizer, with no-op lambdas
            // for its other callbacks.
            voskListen(this, {}, onText, {})
            return
        }
        // Each call makes its own recognizer, destroyed on its first result or error.
        val r = SpeechRecognizer.createSpeechRecognizer(this)
        r.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                r.destroy()
                // Only the top-ranked text reaches onText; missing or empty results call nothing.
                results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let(onText)
            }
            override fun onError(error: Int) = r.destroy()
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        r.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        )
    }

    companion object {
        private const val WIDGET_HOST_ID = 1024
    }
}
