/*
 * Drives the Aurora assistant in Robolectric. A microphone grant and a registered recognition
 * service let the app listen. ShadowSpeechRecognizer results stand in for what the user says, and
 * the last text given to ShadowTextToSpeech is read back as Aurora's reply. Conversation tests
 * follow one order: open the assistant by incrementing assistantSignal, feed a phrase with hear,
 * then call tapOrb before the next phrase, since a tap starts the next round of listening. Started
 * activities and services are popped from the shadow application's queues one per call, so each
 * assertion consumes the intent the previous phrase produced.
 */
package org.weldador.serveos

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.AlarmClock
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.weldador.serveos.data.LauncherState
import org.weldador.serveos.stubs.StubServers
import org.weldador.serveos.ui.Overlay
import org.weldador.serveos.voice.AuroraState
import org.weldador.serveos.voice.AuroraWakeService
import org.weldador.serveos.voice.handle

/** Aurora: the assistant with speech from Robolectric's recognizer and text-to-speech, the wake word and voice input. */
class AuroraTest : AppTestBase() {
    /**
     * The activity of the current test, set by launch or assistant before any helper that reads
     * it.
     */
    private lateinit var act: MainActivity

    /** A phone with a microphone grant and a speech service. */
    private fun phone() {
        // Both the RECORD_AUDIO grant and a service matching RecognitionService.SERVICE_INTERFACE
        // are set up here; withoutTheMicrophoneItAsksForIt shows the path taken when the grant is
        // missing.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // It is the intent filter added below, not these names, that matches this component to the
        // recognition service interface.
        val speech = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(speech)
        shadowOf(app.packageManager).addIntentFilterForService(speech, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /**
     * Sets up a listening assistant: microphone and recognizer, one installed app labelled Notes
     * for open commands, and a launch with state s. Incrementing assistantSignal opens the
     * assistant, and waitForIdle lets Compose apply that before a phrase is fed.
     */
    private fun assistant(s: LauncherState = plain) {
        phone()
        install("com.example.notes", "Notes")
        act = launch(s)
        act.assistantSignal.intValue++
        rule.waitForIdle()
    }

    /**
     * Re-reads the last TextToSpeech instance on each access, so an engine created later by the
     * app is picked up rather than a stale one.
     */
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    /**
     * A recognizer results bundle holding one candidate string under RESULTS_RECOGNITION, the
     * shape onResults delivers.
     */
    private fun results(phrase: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase))
    }

    /** Speaks [phrase] to the listening recognizer and returns what Aurora says back. */
    private fun hear(phrase: String): String {
        // Clearing first means the wait below sees only speech caused by this phrase, not a reply
        // left over from the previous round.
        tts.clearLastSpokenText()
        // The latest recognizer is the one the app made for the current round; firing its
        // onResults stands in for the user finishing speaking.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results(phrase))
        // The reply can come after asynchronous work such as a relay request, so this polls until
        // something is spoken instead of relying on one waitForIdle.
        until { tts.lastSpokenText != null }
        return tts.lastSpokenText
    }

    /** A tap on the orb starts the next round of listening. */
    private fun tapOrb() {
        // The orb is found by shape, not text: a clickable node with no Text property whose width
        // equals its nonzero height. This excludes labelled buttons and zero-sized nodes.
        rule.onNode(SemanticsMatcher("orb") {
            it.config.contains(SemanticsActions.OnClick) && it.config.getOrNull(SemanticsProperties.Text) == null &&
                it.size.width == it.size.height && it.size.width > 0
        }).performClick()
        rule.waitForIdle()
    }

    /**
     * Each call consumes one started activity, so calls must follow the order in which the app
     * started them.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    /**
     * Open resolves three ways: an installed label, a spoken name with a space matching a one-word
     * label, and an unknown name opening the store overlay focused on that name.
     */
    @Test fun openStartsAnAppOrAServiceOrItsStorePage() {
        assistant()
        assertEquals("Opening Notes", hear("Hey Aurora, open Notes."))
        assertEquals("com.example.notes", started().component?.packageName)
        // Installed after launch, so the spoken match has to see apps added while the activity
        // runs.
        install("org.weldador.servebible", "ServeBible")
        // Starting an app closed the assistant.
        act.assistantSignal.intValue++
        rule.waitForIdle()
        assertEquals("Opening ServeBible", hear("open serve bible"))
        assertEquals("org.weldador.servebible", started().`package`)
        // The previous reply kept the assistant open, so a tap starts the next round; after the
        // app start above, the round came from reopening through assistantSignal instead.
        tapOrb()
        assertEquals("Speedora isn't installed yet. Here it is in the Serve App Store.", hear("launch speedora"))
        assertEquals(Overlay.STORE to "speedora", act.overlay.value to act.storeFocus.value)
    }

    /**
     * Runs each built-in skill once, with a tap between rounds, and checks the started intent
     * against the phrase; for example, 7:30 pm becomes hour 19 and minute 30, and 5 minutes
     * becomes EXTRA_LENGTH 300.
     */
    @Test fun builtInSkillsAnswerAndStartTheirApps() {
        assistant()
        // The clock reply depends on the current time, so only its 12-hour shape is checked.
        assertTrue(hear("what time is it").matches(Regex("It's \\d{1,2}:\\d{2} [AP]M")))
        tapOrb()
        assertTrue(hear("what's the date").startsWith("Today is "))
        tapOrb()
        assertEquals("It's 45 degrees and rain in London", hear("weather in london"))
        tapOrb()
        // Spaces between digit groups are dropped, so the dialled number is the ten digits joined.
        assertEquals("Calling 5551234567", hear("call 555 123 4567"))
        assertEquals("tel:5551234567", started().dataString)
        tapOrb()
        assertEquals("Opening your phone app", hear("call mom"))
        assertEquals(Intent.ACTION_DIAL, started().action)
        tapOrb()
        assertEquals("Setting an alarm for 7:30 pm", hear("set an alarm for 7:30 pm"))
        started().let { assertEquals(19 to 30, it.getIntExtra(AlarmClock.EXTRA_HOUR, -1) to it.getIntExtra(AlarmClock.EXTRA_MINUTES, -1)) }
        tapOrb()
        assertEquals("Starting a 5 minute timer", hear("set a timer for 5 minutes"))
        assertEquals(300, started().getIntExtra(AlarmClock.EXTRA_LENGTH, -1))
        tapOrb()
        assertEquals("Getting directions to the park", hear("directions to the park"))
        // The destination is URL-encoded into a geo query, so its space becomes %20.
        assertEquals("geo:0,0?q=the%20park", started().dataString)
        tapOrb()
        assertEquals("Searching for otters", hear("search for otters"))
        assertEquals("https://www.google.com/search?q=otters", started().dataString)
        tapOrb()
        assertEquals("I'm Aurora, the ServeOS assistant from Lumen Labs", hear("who are you"))
        tapOrb()
        assertEquals("Opening ServeOS settings", hear("show settings"))
        assertEquals(Overlay.SETTINGS, act.overlay.value)
        // Settings replaced the assistant overlay, so the assistant is reopened before the next
        // phrase.
        act.assistantSignal.intValue++
        rule.waitForIdle()
        assertEquals("Opening the Serve App Store", hear("show me the app store"))
        assertEquals(Overlay.STORE, act.overlay.value)
    }

    /**
     * The first reply counts one question and the second echoes the earlier one, showing the
     * history is sent with each request. Two questions leave four history entries.
     */
    @Test fun aQuestionGoesToTheRelayWithItsHistoryOrGetsTheOfflineSentence() {
        assistant()
        assertEquals("You asked: How tall is Everest?. That is your first question.", hear("How tall is Everest?"))
        tapOrb()
        assertEquals("You asked: And K2?. Before that you asked: How tall is Everest?. That makes 2 questions.", hear("And K2?"))
        assertEquals(4, AuroraState.history.size)
        val relay = "serveos.relay"
        try {
            // Port 1 on localhost makes the request fail, so the offline sentence is spoken, and
            // history stays at four because the failed exchange is not recorded.
            System.setProperty(relay, "http://127.0.0.1:1/aurora/ask")
            tapOrb()
            assertEquals("I can't reach my AI right now. Check your internet and try again.", hear("Why is the sky blue?"))
        } finally {
            // System properties outlive the test, so finally restores the stub relay for later
            // tests.
            System.setProperty(relay, StubServers.relay.base + "/aurora/ask")
        }
        assertEquals(4, AuroraState.history.size)
    }

    /**
     * Without a RECORD_AUDIO grant, opening the assistant shows a request message and asks for
     * exactly that one permission.
     */
    @Test fun withoutTheMicrophoneItAsksForIt() {
        act = launch()
        act.assistantSignal.intValue++
        rule.waitForIdle()
        rule.onNodeWithText("Allow microphone access so I can hear you, then tap the orb.").assertExists()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(act).lastRequestedPermission.requestedPermissions.single())
    }

    /**
     * Calls handle directly, bypassing speech, to test parsing: said captures the spoken reply,
     * and ask returns the next started activity or null.
     */
    @Test fun handleParsesHoursTimerUnitsAndItsBranchOrder() = runBlocking {
        act = launch()
        var said = ""
        fun ask(phrase: String): Intent? {
            // The inner runBlocking waits for handle to finish, so said and the started activity
            // are ready when ask reads them.
            runBlocking { handle(act, phrase, emptyList(), {}) { said = it } }
            return shadowOf(app).nextStartedActivity
        }
        fun hour(phrase: String) = ask(phrase)!!.let { it.getIntExtra(AlarmClock.EXTRA_HOUR, -1) to it.getIntExtra(AlarmClock.EXTRA_MINUTES, -1) }
        // 12 am maps to hour 0 and 12 pm to 12, the two ends of 12-hour conversion; a.m. with dots
        // still parses, and a bare 7 gives 7:00.
        assertEquals(0 to 0, hour("alarm at 12 am"))
        assertEquals(12 to 0, hour("alarm at 12 pm"))
        assertEquals(6 to 5, hour("wake me up, alarm at 6:05 a.m."))
        assertEquals(7 to 0, hour("alarm at 7"))
        // Timer units convert to seconds: 2 hours is 7200, 30 seconds is 30 and 10 minutes is 600.
        assertEquals(7200, ask("timer for 2 hours")!!.getIntExtra(AlarmClock.EXTRA_LENGTH, -1))
        assertEquals(30, ask("timer for 30 seconds")!!.getIntExtra(AlarmClock.EXTRA_LENGTH, -1))
        assertEquals(600, ask("start a timer for 10 minutes")!!.getIntExtra(AlarmClock.EXTRA_LENGTH, -1))
        // With no duration, no activity starts and a follow-up question is spoken instead.
        assertEquals(null, ask("set a timer"))
        assertEquals("How long should the timer be?", said)
        // A phrase naming both alarm and timer takes the alarm branch, so alarm is checked first.
        assertEquals(AlarmClock.ACTION_SET_ALARM, ask("alarm and timer at 5")!!.action)
        assertEquals(null, ask("set an alarm"))
        assertEquals("What time should I set the alarm for?", said)
    }

    /**
     * Three voices are added to the shadow engine. The picker lists them as numbered entries with
     * country and a quality or network tag, shows a filled dot on the first, and leaves out the
     * French one.
     */
    @Test fun theVoicePickerListsVoicesAndSavesOne() {
        ShadowTextToSpeech.addVoice(Voice("en-us-x-a", Locale.US, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("en-gb-x-b", Locale.UK, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, true, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("fr-fr-x-c", Locale.FRANCE, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        act = launch()
        act.openSettings()
        rule.waitForIdle()
        scrollTo("Choose Aurora's voice").performClick()
        rule.waitForIdle()
        // Firing onInit by hand stands in for the engine finishing setup, after which the voice
        // entries appear.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        scrollTo("● Voice 1 · United States · natural").assertExists()
        scrollTo("○ Voice 2 · United Kingdom · online").performClick()
        // Choosing a voice stores its name and speaks a sample greeting.
        assertEquals("en-gb-x-b", act.vm.settled().auroraVoice)
        assertEquals("Hi, I'm Aurora. How can I help you today?", tts.lastSpokenText)
        rule.onNodeWithText("France", substring = true).assertDoesNotExist()
    }

    /**
     * The first wake-word toggle only requests RECORD_AUDIO and leaves the setting off. The grant,
     * delivered through onRequestPermissionsResult, then stores it and starts AuroraWakeService.
     * Pop-over opens the overlay-permission screen and records the choice in both the store and
     * AuroraState.
     */
    @Test fun theWakeWordStartsAndStopsItsServiceAndPopOverAsksForTheOverlay() {
        act = launch()
        act.openSettings()
        rule.waitForIdle()
        toggle("Listen for \"Hey Aurora\"")
        val ask = shadowOf(act).lastRequestedPermission
        assertEquals(false, act.vm.settled().wakeWord)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The shadow grant is set before the callback, so a permission check inside the callback
        // finds it.
        act.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(true, awaitStored { it.wakeWord }.wakeWord)
        assertEquals(AuroraWakeService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        toggle("Pop up over other apps")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        assertTrue(awaitStored { it.popOver }.popOver && AuroraState.popOver)
        scrollTo("Turn on \"Allow display over other apps\" for ServeOS to finish setup.").assertExists()
        // Turning the wake word off stops the service and stores false.
        toggle("Listen for \"Hey Aurora\"")
        assertEquals(AuroraWakeService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(false, awaitStored { !it.wakeWord }.wakeWord)
        // The wake service runs when the app starts with the wake word on.
        launch(plain.copy(wakeWord = true))
        assertEquals(AuroraWakeService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    /**
     * Try it now swaps settings for the assistant overlay, recognised by its AURORA heading.
     */
    @Test fun tryItNowOpensTheAssistant() {
        act = launch()
        act.openSettings()
        rule.waitForIdle()
        scrollTo("Try it now").performClick()
        rule.waitForIdle()
        assertEquals(Overlay.ASSISTANT, act.overlay.value)
        rule.onNodeWithText("AURORA").assertExists()
    }

    /**
     * The mic is found as the clickable node inside the text field; the recognition result is then
     * written into that field as the query.
     */
    @Test fun theSearchMicFillsTheQuery() {
        phone()
        act = launch()
        act.overlay.value = Overlay.SEARCH
        rule.waitForIdle()
        rule.onNode(hasClickAction() and hasAnyAncestor(hasSetTextAction())).performClick()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results("weather in york"))
        rule.onNode(hasSetTextAction() and hasText("weather in york")).assertExists()
    }

    /**
     * Built with Robolectric's service controller, with a microphone grant but no registered
     * recognition service. The service goes foreground with notification 77 and is then expected
     * to stop itself.
     */
    @Test fun withoutASpeechModelTheWakeServiceStops() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = Robolectric.buildService(AuroraWakeService::class.java).create().startCommand(0, 1).get()
        assertEquals(77, shadowOf(service).lastForegroundNotificationId)
        until { shadowOf(service).isStoppedBySelf }
    }
}
