/*
 * Turns speech into text, acts on it and speaks a reply, using either offline Vosk recognition
 * (voskListen) or the platform SpeechRecognizer driven by the AuroraAssistant overlay, where each
 * tap on the orb starts a new listening round. Recognized text goes to handle, which tries
 * built-in commands first: launching apps, time, date, weather, calls, alarms, timers, maps and
 * search. Anything else goes as the raw phrase to auroraAsk, a JSON POST to a remote relay.
 * Replies come back through assistantSay, which shows them and speaks them with a TextToSpeech
 * voice chosen by applyVoice. AuroraState is shared across these pieces and holds the cached Vosk
 * model, an open flag and the recent conversation sent with each relay request. The overlay pauses
 * the wake-word service while it listens and resumes it afterwards.
 */
package org.weldador.serveos.voice

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.AlarmClock
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.weldador.serveos.MainActivity
import org.weldador.serveos.data.AppEntry
import org.weldador.serveos.designsystem.SO
import org.weldador.serveos.integrations.Ecosystem
import org.weldador.serveos.weather.WeatherClient
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService
import org.vosk.android.StorageService

/**
 * Custom intent action string in the app's own package namespace.
 */
const val ACTION_ASSISTANT = "org.weldador.serveos.ASSISTANT"

/**
 * Offline speech-to-text with Vosk: listen for one phrase and hand its text to [onText], or call
 * [onFail] on error, timeout or silence. Returns a function that cancels the listen.
 */
fun voskListen(act: Context, onPartial: (String) -> Unit, onText: (String) -> Unit, onFail: () -> Unit): () -> Unit {
    // Vosk delivers its callbacks through its own listener, so every result is posted to the main
    // thread before it touches the caller's callbacks or the shared local state below.
    val main = Handler(Looper.getMainLooper())
    var svc: SpeechService? = null
    var rec: Recognizer? = null
    // Once-only latch: finish may be reached from a result, the final result, an error, a timeout
    // or an unpack failure, but only the first call reports anything.
    var done = false
    fun finish(s: String?) {
        if (done) return; done = true
        // The service is stopped before the recognizer is closed, and both references are nulled
        // so the cancel lambda can't release them again.
        stopSvc(svc); svc = null; rec?.close(); rec = null
        if (!s.isNullOrBlank()) onText(s) else onFail()
    }
    // Returns at once if the listen was cancelled or finished while the model was still being
    // unpacked.
    fun start(model: Model) {
        if (done) return
        try {
            // The recognizer and the service must use the same 16 kHz sample rate. The recognizer
            // is also kept in rec so finish can close it.
            val svci = SpeechService(Recognizer(model, 16000f).also { rec = it }, 16000f)
            svci.startListening(object : RecognitionListener {
                // Blank partial hypotheses, such as those heard during silence, are dropped rather
                // than shown.
                override fun onPartialResult(h: String?) { voskText(h, "partial").takeIf { it.isNotBlank() }?.let { s -> main.post { onPartial(s) } } }
                // Only a non-blank utterance ends the listen here, so a silent segment keeps
                // listening until the final result or the 9000 ms timeout.
                override fun onResult(h: String?) { voskText(h, "text").takeIf { it.isNotBlank() }?.let { s -> main.post { finish(s) } } }
                // Always finishes. A blank final text turns into onFail inside finish.
                override fun onFinalResult(h: String?) { val s = voskText(h, "text"); main.post { finish(s) } }
                override fun onError(e: Exception?) { main.post { finish(null) } }
                override fun onTimeout() { main.post { finish(null) } }
            }, 9000)
            svc = svci
        } catch (_: Exception) { main.post { finish(null) } }
    }
    // The unpacked model is cached in AuroraState, so unpacking from the app's assets happens only
    // on the first listen in a process.
    val existing = AuroraState.model
    if (existing != null) start(existing)
    else StorageService.unpack(act, "model-en-us", "model",
        { m -> AuroraState.model = m; main.post { start(m) } },
        { _ -> main.post { finish(null) } })
    // Cancelling sets the latch first, so any finish still queued on the main handler returns
    // early and neither onText nor onFail runs after cancellation.
    return { done = true; stopSvc(svc); svc = null; rec?.close(); rec = null }
}

/**
 * Stops and then shuts down the service. Exceptions are swallowed so this can run on a service
 * that has already ended.
 */
private fun stopSvc(s: SpeechService?) { try { s?.stop(); s?.shutdown() } catch (_: Exception) {} }

/**
 * Reads one field from a Vosk JSON hypothesis. A null hypothesis becomes an empty object, so the
 * result is an empty string, and malformed JSON also yields an empty string.
 */
private fun voskText(h: String?, key: String): String = try {
    JSONObject(h ?: "{}").optString(key)
} catch (_: Exception) { "" }

/** Voice assistant overlay: tap the orb to talk, answers are spoken aloud. */
@Composable
fun AuroraAssistant(act: MainActivity, apps: List<AppEntry>, onLaunch: (AppEntry) -> Unit, onClose: () -> Unit) {
    // Text recognized so far, shown in quotes above the reply.
    val heard = remember { mutableStateOf("") }
    val reply = remember { mutableStateOf("Hi, I'm Aurora. How can I help?") }
    val listening = remember { mutableStateOf(false) }
    // Bumping round restarts the listening LaunchedEffect. Orb taps and the automatic retry after
    // a no-match both do this.
    val round = remember { mutableStateOf(0) }
    // Counts automatic retries after no-match or speech-timeout errors. It is capped at one before
    // the user has to tap again.
    val retries = remember { mutableStateOf(0) }
    // Single-slot arrays act as mutable holders that survive recomposition without causing it, so
    // callbacks and onDispose can reach the current instance.
    val voskStop = remember { arrayOfNulls<() -> Unit>(1) }
    val speech = remember { arrayOfNulls<SpeechRecognizer>(1) }
    val scope = rememberCoroutineScope()
    val tts = remember { arrayOfNulls<TextToSpeech>(1) }

    DisposableEffect(Unit) {
        // TextToSpeech starts up asynchronously, so the saved voice can only be applied in the
        // init callback, once the engine reports success.
        tts[0] = TextToSpeech(act) { s ->
            if (s == TextToSpeech.SUCCESS) tts[0]?.let { applyVoice(it, act.vm.state.value.auroraVoice) }
        }
        AuroraState.assistantOpen = true
        // Clearing the shared history makes each opening of the overlay start a new conversation
        // with the relay.
        AuroraState.history.clear()
        // Teardown releases the Vosk listen, the platform recognizer and the TTS engine before it
        // hands the microphone back to the wake-word service.
        onDispose {
            AuroraState.assistantOpen = false
            voskStop[0]?.invoke(); voskStop[0] = null
            speech[0]?.destroy(); speech[0] = null
            tts[0]?.shutdown(); tts[0] = null
            // Resume wake only if a mic grant exists.
            if (act.hasMic()) runCatching { resumeAuroraWake(act) }
        }
    }

    LaunchedEffect(round.value) {
        // A recognizer from an earlier round may still be listening, so it is let go first.
        speech[0]?.destroy(); speech[0] = null
        if (!act.hasMic()) {
            act.requestMic()
            reply.value = "Allow microphone access so I can hear you, then tap the orb."
            return@LaunchedEffect
        }
        // The wake-word listener is paused before a recognizer starts, and the effect waits 500 ms
        // before going on.
        if (act.vm.state.value.wakeWord) {
            pauseAuroraWake(act)
            delay(500)
        }

        // On-device recognition can only be queried on Android 12 (API 31) and up. On older
        // versions it counts as unavailable.
        val onDeviceAvailable =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(act)
        if (!SpeechRecognizer.isRecognitionAvailable(act) && !onDeviceAvailable) {
            reply.value = "This phone has no speech service. Install or update the Google app, then try again."
            return@LaunchedEffect
        }

        // Fall back to the on-device recognizer when no regular one is available.
        val recognizer = if (!SpeechRecognizer.isRecognitionAvailable(act) && onDeviceAvailable) {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(act)
        } else {
            SpeechRecognizer.createSpeechRecognizer(act)
        }
        speech[0] = recognizer

        recognizer.setRecognitionListener(object : android.speech.RecognitionListener {
            // listening drives the orb's faster pulse, the brighter glow and the "Listening..."
            // caption.
            override fun onReadyForSpeech(params: Bundle?) { listening.value = true }
            override fun onPartialResults(results: Bundle?) {
                // Only the top candidate is used. Blank partials don't overwrite text already
                // shown.
                val p = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                if (!p.isNullOrBlank()) heard.value = p
            }
            override fun onResults(results: Bundle?) {
                listening.value = false
                retries.value = 0
                // Each recognizer serves one utterance. It is destroyed here, and a new one is
                // created on the next round.
                recognizer.destroy()
                val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                if (text.isNullOrBlank()) {
                    reply.value = "Nothing heard. Tap to try again."
                    return
                }
                heard.value = text
                // The microphone is handed back to the wake-word service as soon as a result
                // arrives, before the command is handled.
                if (act.hasMic()) runCatching { resumeAuroraWake(act) }
                // Handling may suspend on network calls, so it runs in the composition's scope and
                // is cancelled if the overlay leaves the composition.
                scope.launch {
                    handle(act, text, apps, onLaunch, say = { s -> assistantSay(tts, reply, s) })
                }
            }
            override fun onError(error: Int) {
                listening.value = false
                recognizer.destroy()
                when (error) {
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                        act.requestMic()
                        reply.value = "Allow microphone access so I can hear you, then tap the orb."
                    }
                    SpeechRecognizer.ERROR_NETWORK,
                    SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> {
                        reply.value = "Your phone couldn't download offline speech. Connect once, then tap to try again."
                    }
                    SpeechRecognizer.ERROR_NO_MATCH,
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> {
                        if (retries.value < 1) { retries.value += 1; reply.value = "I didn't catch that."; round.value += 1 }
                        else { retries.value = 0; reply.value = "I'm not hearing anything. Check the Android mic, then tap to try again." }
                    }
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> reply.value = "Speech is still starting. Tap again in a second."
                    else -> reply.value = "Speech recognition stopped with error $error. Tap to try again."
                }
            }
            override fun onEndOfSpeech() { listening.value = false }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        // Text from the previous round is cleared before the new listen starts.
        heard.value = ""
        // Free-form language model with partial results on, so onPartialResults can update heard
        // while the user speaks.
        recognizer.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        )
    }

    val pulse = rememberInfiniteTransition(label = "orb")
    // The orb pulses every 500 ms while listening and every 1600 ms otherwise.
    // Keyed on listening, as the transition keeps the first spec while the values stay the same.
    val scale = key(listening.value) { pulse.animateFloat(0.85f, 1.1f, infiniteRepeatable(tween(if (listening.value) 500 else 1600), RepeatMode.Reverse), label = "p") }

    // Tapping the dimmed backdrop closes the overlay. The card below sits on a disabled clickable.
    Box(Modifier.fillMaxSize().background(Color(0xD9071329)).clickable(onClick = onClose), contentAlignment = Alignment.BottomCenter) {
        // The edge glow is full strength while listening and 0.55 otherwise.
        SiriGlow(if (listening.value) 1f else 0.55f)
        Column(Modifier.fillMaxWidth().systemBarsPadding().padding(16.dp).clip(RoundedCornerShape(28.dp))
            .background(Brush.verticalGradient(listOf(SO.`interface`, SO.deep)))
            .border(1.5.dp, Brush.horizontalGradient(listOf(SO.cyan, Color(0xFF8957FF))), RoundedCornerShape(28.dp))
            .clickable(enabled = false, onClick = {}).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text("AURORA", color = SO.cyan, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 5.sp)
            Spacer(Modifier.height(12.dp))
            if (heard.value.isNotBlank()) Text("\"${heard.value}\"", color = SO.textSec, fontSize = 15.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(10.dp))
            Text(reply.value, color = Color.White, fontSize = 19.sp, textAlign = TextAlign.Center, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(22.dp))
            // The orb's scale swings between 0.85 and 1.1 through graphicsLayer, which changes
            // only drawing and leaves layout alone. Tapping it starts a new round.
            Box(Modifier.size(86.dp).graphicsLayer { scaleX = scale.value; scaleY = scale.value }.clip(CircleShape)
                .background(Brush.radialGradient(listOf(Color.White, SO.light, SO.electric, Color(0xFF3B1FA6))))
                .clickable { round.value += 1 })
            Spacer(Modifier.height(10.dp))
            Text(if (listening.value) "Listening..." else "Tap the orb to talk", color = SO.textSec, fontSize = 12.sp)
        }
    }
}

/**
 * Shows the text and speaks it. QUEUE_FLUSH cuts off any reply still playing. If the engine is
 * missing, the text is only shown.
 */
internal fun assistantSay(tts: Array<TextToSpeech?>, reply: MutableState<String>, s: String) {
    reply.value = s
    tts[0]?.speak(s, TextToSpeech.QUEUE_FLUSH, null, "aurora")
}

/** Ask the remote assistant relay. Returns its answer, its error message, or null if it can't be reached. */
suspend fun auroraAsk(ctx: Context, q: String): String? = withContext(Dispatchers.IO) {
    try {
        // A random device ID is created on first use and stored in private preferences, so later
        // requests carry the same ID.
        val prefs = ctx.getSharedPreferences("aurora", Context.MODE_PRIVATE)
        var device = prefs.getString("device", null)
        if (device == null) { device = UUID.randomUUID().toString(); prefs.edit().putString("device", device).apply() }
        // Send the recent conversation along with the question.
        val hist = JSONArray()
        // The history lock is held while reading here, on the IO thread, and while appending after
        // a reply. takeLast(8) sends at most four question-and-answer pairs.
        synchronized(AuroraState.history) {
            for ((role, content) in AuroraState.history.takeLast(8)) {
                hist.put(JSONObject().put("role", role).put("content", content))
            }
        }
        val body = JSONObject().put("q", q).put("device", device).put("history", hist).toString()
        // The relay address can be overridden by a JVM system property. Timeouts are 10 s to
        // connect and 30 s to read.
        val conn = (URL(System.getProperty("serveos.relay") ?: "https://api.assistant-relay.example/aurora/ask").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 10000; readTimeout = 30000; doOutput = true
            setRequestProperty("content-type", "application/json")
        }
        val code: Int; val text: String
        try {
            conn.outputStream.use { it.write(body.toByteArray()) }
            code = conn.responseCode
            // Error responses are read from errorStream so their JSON body can still be parsed. A
            // missing stream gives an empty string, and parsing that throws, so the function
            // returns null.
            text = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.readText().orEmpty()
        } finally { conn.disconnect() }
        val json = JSONObject(text)
        // On HTTP 400 or above, the relay's error message is returned as if it were an answer. A
        // blank message gives null.
        if (code >= 400) return@withContext json.optString("error").ifBlank { null }
        val ans = json.optString("answer").trim()
        if (ans.isBlank()) return@withContext null
        // Only successful, non-blank answers go into the history, so failed exchanges aren't sent
        // as context later.
        synchronized(AuroraState.history) {
            AuroraState.history.add("user" to q)
            AuroraState.history.add("assistant" to ans)
        }
        ans
    } catch (_: Exception) { null }
}

/**
 * Resolve a spoken command: built-in skills and app launching first, then the remote assistant for
 * anything else.
 */
internal suspend fun handle(
    act: MainActivity, raw: String, apps: List<AppEntry>,
    onLaunch: (AppEntry) -> Unit, say: (String) -> Unit,
) {
    // Lowercases the text and strips a leading wake phrase and surrounding spaces, commas and
    // periods. For example, "Hey Aurora, open maps." becomes "open maps".
    val t = raw.lowercase(Locale.US).removePrefix("hey aurora").removePrefix("aurora").trim(' ', ',', '.')
    val now = LocalDateTime.now()
    // "start a timer ..." is left to the timer skill below.
    val open = Regex("^(open|launch|start|go to)\\s+(.+)$").find(t)?.takeUnless { it.groupValues[1] == "start" && t.contains("timer") }
    if (open != null) {
        val q = open.groupValues[2].trim()
        // An exact, case-insensitive label match wins over the first label that merely contains
        // the query.
        val app = apps.firstOrNull { it.label.equals(q, true) } ?: apps.firstOrNull { it.label.contains(q, true) }
        // Dots are removed from service names, and spaces and dots from the query, so a spoken "my
        // app" would match a service named "My.App".
        val svc = Ecosystem.services.firstOrNull { it.name.replace(".", "").contains(q.replace(" ", "").replace(".", ""), true) }
        when {
            app != null -> { say("Opening ${app.label}"); onLaunch(app) }
            // Ecosystem.open reports whether it launched the service. If it didn't, the next
            // branch sends the user to the store page for that service ID.
            svc != null && Ecosystem.open(act, svc) -> say("Opening ${svc.name}")
            svc != null -> { say("${svc.name} isn't installed yet. Here it is in the Serve App Store."); act.openStore(svc.id) }
            else -> say("I couldn't find an app called $q")
        }
        return
    }
    when {
        // Checked before the other skills, but "timer" is excluded, since it also contains "time".
        // The output looks like "It's 3:07 PM".
        t.contains("time") && !t.contains("timer") -> say("It's " + now.format(DateTimeFormatter.ofPattern("h:mm a")))
        t.contains("date") || t.contains("what day") -> say("Today is " + now.format(DateTimeFormatter.ofPattern("EEEE, MMMM d")))
        t.contains("weather") || t.contains("temperature") -> {
            // A trailing "in <place>" overrides the saved city, as in "weather in denver". With
            // neither, a fixed default city is used.
            val city = Regex("in (.+)$").find(t)?.groupValues?.get(1) ?: act.vm.state.value.weatherCity.ifBlank { "Aurora, Colorado" }
            say(WeatherClient.fetch(city)?.let { "It's ${it.tempF} degrees and ${it.text.lowercase()} in ${it.city}" } ?: "I couldn't get the weather right now")
        }
        t.startsWith("call ") -> {
            // Keeps only the digits, so "call 555 123 4567" gives 5551234567, ten digits, which
            // opens the dialer prefilled. With fewer than seven digits the dialer opens empty.
            val digits = t.filter { it.isDigit() }
            if (digits.length >= 7) { say("Calling $digits"); startIntent(act, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$digits"))) }
            else { say("Opening your phone app"); startIntent(act, Intent(Intent.ACTION_DIAL)) }
        }
        t.contains("alarm") -> {
            // Takes the first hour with optional minutes and am/pm. "alarm for 7:30 pm" gives h=7,
            // min=30, ap="pm", and h becomes 19. "12 am" becomes hour 0. Without am/pm the hour is
            // used as spoken.
            val m = Regex("(\\d{1,2})(?::(\\d{2}))?\\s*(a\\.?m\\.?|p\\.?m\\.?)?").find(t)
            if (m != null) {
                var h = m.groupValues[1].toInt(); val min = (m.groupValues[2].ifBlank { "0" }).toInt(); val ap = m.groupValues[3]
                if (ap.startsWith("p") && h < 12) h += 12
                if (ap.startsWith("a") && h == 12) h = 0
                say("Setting an alarm for ${m.value.trim()}")
                startIntent(act, Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, h).putExtra(AlarmClock.EXTRA_MINUTES, min).putExtra(AlarmClock.EXTRA_MESSAGE, "Aurora alarm"))
            } else say("What time should I set the alarm for?")
        }
        t.contains("timer") -> {
            // Uses the first number and unit. "minutes" still matches minute, so "timer for 5
            // minutes" gives 300 seconds, and "2 hours" gives 7200.
            val m = Regex("(\\d+)\\s*(second|minute|hour)").find(t)
            if (m != null) {
                val n = m.groupValues[1].toInt()
                val secs = when (m.groupValues[2]) { "second" -> n; "hour" -> n * 3600; else -> n * 60 }
                say("Starting a ${m.value} timer")
                // EXTRA_SKIP_UI set to false lets the clock app show its timer screen.
                startIntent(act, Intent(AlarmClock.ACTION_SET_TIMER).putExtra(AlarmClock.EXTRA_LENGTH, secs).putExtra(AlarmClock.EXTRA_SKIP_UI, false))
            } else say("How long should the timer be?")
        }
        t.startsWith("navigate to") || t.startsWith("directions to") || t.startsWith("take me to") -> {
            // Everything after the first " to " is the destination. "take me to the airport" gives
            // "the airport", which is URL-encoded into a geo query.
            val dest = t.substringAfter(" to ").trim()
            say("Getting directions to $dest")
            startIntent(act, Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(dest))))
        }
        t.startsWith("search for") || t.startsWith("google") || t.startsWith("look up") -> {
            // The prefixes are removed one after another, so only the one that matched takes
            // effect. "look up tides" gives "tides".
            val q = t.removePrefix("search for").removePrefix("google").removePrefix("look up").trim()
            say("Searching for $q")
            Ecosystem.openUrl(act, "https://www.google.com/search?q=" + Uri.encode(q))
        }
        t.contains("app store") -> { say("Opening the Serve App Store"); act.openStore(null) }
        t.contains("settings") -> { say("Opening ServeOS settings"); act.openSettings() }
        t.contains("who are you") || t.contains("your name") -> say("I'm Aurora, the ServeOS assistant from Lumen Labs")
        else -> {
            // The unmodified raw phrase is sent, not the lowercased and trimmed text used for
            // matching.
            val ans = auroraAsk(act, raw)
            if (ans != null) say(ans)
            else say("I can't reach my AI right now. Check your internet and try again.")
        }
    }
}

/**
 * NEW_TASK is added so the target activity starts in its own task. A failure, such as no app
 * handling the intent, returns false instead of throwing.
 */
private fun startIntent(act: MainActivity, intent: Intent): Boolean = try {
    act.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
} catch (_: Exception) { false }

/**
 * Starts the wake-word service as a foreground service. Any exception is swallowed, so callers
 * never see a failure.
 */
fun startAuroraWake(ctx: Context) {
    try { ctx.startForegroundService(Intent(ctx, AuroraWakeService::class.java)) } catch (_: Exception) {}
}

fun stopAuroraWake(ctx: Context) {
    try { ctx.stopService(Intent(ctx, AuroraWakeService::class.java)) } catch (_: Exception) {}
}

/**
 * Pause and resume reach the running service as intent actions through startService. Errors are
 * swallowed as above.
 */
fun pauseAuroraWake(ctx: Context) {
    try { ctx.startService(Intent(ctx, AuroraWakeService::class.java).setAction(AuroraWakeService.ACTION_PAUSE)) } catch (_: Exception) {}
}

fun resumeAuroraWake(ctx: Context) {
    try { ctx.startService(Intent(ctx, AuroraWakeService::class.java).setAction(AuroraWakeService.ACTION_RESUME)) } catch (_: Exception) {}
}

/**
 * The installed English voices on this device: US voices first, then highest quality, offline before
 * online, then by name.
 */
private fun englishVoices(tts: TextToSpeech): List<Voice> = (tts.voices ?: emptySet())
    .filter { it.locale.language == "en" && !it.features.contains("notInstalled") }
    .sortedWith(
        compareByDescending<Voice> { it.locale.country == "US" }
            .thenByDescending { it.quality }
            .thenBy { it.isNetworkConnectionRequired }
            .thenBy { it.name },
    )

/** Use the voice with this exact name, else the best English voice, else US English. */
fun applyVoice(t: TextToSpeech, name: String) {
    try {
        val voice =
            t.voices?.firstOrNull { it.name == name } ?: englishVoices(t).firstOrNull()
        if (voice != null) t.voice = voice else t.language = Locale.US
        // Rate and pitch are set on every path that doesn't throw. If anything throws, only the US
        // English language is set.
        t.setSpeechRate(1.02f)
        t.setPitch(1.0f)
    } catch (_: Exception) { t.language = Locale.US }
}

/**
 * A rotating colour glow around the screen edges, drawn as a few stroked rounded rectangles.
 * [intensity] scales its opacity.
 */
@Composable
fun SiriGlow(intensity: Float) {
    val t = rememberInfiniteTransition(label = "glow")
    // phase moves linearly from 0 to 1 every 2.8 s to rotate the colours. breathe swings between
    // 0.75 and 1 every 0.9 s to pulse the opacity.
    val phase = t.animateFloat(0f, 1f, infiniteRepeatable(tween(2800, easing = LinearEasing)), label = "phase")
    val breathe = t.animateFloat(0.75f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "b")

    val palette = listOf(SO.cyan, Color(0xFF8957FF), Color(0xFFF472B6), SO.electric, SO.light)
    Canvas(Modifier.fillMaxSize()) {
        // Cycle the colours by shifting each one's position around the sweep.
        val stops = palette.mapIndexed { i, c -> (((i.toFloat() / palette.size) + phase.value) % 1f) to c }.sortedBy { it.first }
        // Extra stops are pinned at 0 and 1 so the sweep gradient's stops cover the whole range
        // from 0 to 1.
        val colorStops = (listOf(0f to stops.last().second) + stops + listOf(1f to stops.first().second)).toTypedArray()

        val rim = Brush.sweepGradient(*colorStops, center = center)
        val stroke = 44.dp.toPx()
        for (i in 0 until 4) {
            // Four rings with strokes of 5, 17, 29 and 41 dp. Each is inset by half its width so
            // the stroke stays inside the canvas. Their alpha factors are 0.95, 0.73, 0.51 and
            // 0.29.
            val w = (i * 12 + 5).dp.toPx()
            val inset = w / 2
            drawRoundRect(
                brush = rim,
                topLeft = Offset(inset, inset),
                size = Size(size.width - w, size.height - w),
                cornerRadius = CornerRadius(stroke),
                alpha = breathe.value * intensity * (0.95f - i * 0.22f),
                style = Stroke(width = w),
            )
        }
    }
}

/** Lists the installed English voices; tapping one previews it and reports its name to [onPick]. */
@Composable
fun AuroraVoicePicker(act: MainActivity, current: String, onPick: (String) -> Unit) {
    val tts = remember { arrayOfNulls<TextToSpeech>(1) }
    val voices = remember { mutableStateOf(emptyList<Voice>()) }

    DisposableEffect(Unit) {
        tts[0] = TextToSpeech(act) { s ->
            if (s == TextToSpeech.SUCCESS) tts[0]?.let { voices.value = englishVoices(it).take(24) }
        }
        onDispose {
            tts[0]?.shutdown(); tts[0] = null
        }
    }

    Column {
        if (voices.value.isEmpty()) {
            Text("Loading voices...", color = SO.textSec, fontSize = 13.sp)
        }
        voices.value.forEachIndexed { i, voice ->
            val country = voice.locale.displayCountry.ifBlank { "English" }
            // QUALITY_VERY_HIGH and above are labelled natural, and voices that need a network
            // connection are labelled online.
            val natural = if (voice.quality >= Voice.QUALITY_VERY_HIGH) " \u00b7 natural" else ""
            val online = if (voice.isNetworkConnectionRequired) " \u00b7 online" else ""
            val label = "Voice ${i + 1} \u00b7 " + country + natural + online
            // With no saved choice the first voice counts as selected.
            val selected = voice.name == current || (current.isBlank() && i == 0)
            Text(
                text = (if (selected) "\u25cf " else "\u25cb ") + label,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable {
                        // The preview sets the voice on this picker's own engine and speaks with
                        // QUEUE_FLUSH, so a quick series of taps plays only the latest voice.
                        tts[0]?.let {
                            it.voice = voice
                            it.speak("Hi, I'm Aurora. How can I help you today?", TextToSpeech.QUEUE_FLUSH, null, "preview")
                        }
                        onPick(voice.name)
                    }
                    .padding(horizontal = 4.dp, vertical = 9.dp),
                color = if (selected) SO.cyan else Color.White,
                fontSize = 14.sp,
            )
        }
        Text(
            text = "Get more voices",
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .clickable {
                    try {
                        // Opens the system text-to-speech settings through their intent action. If
                        // no activity handles it, the tap does nothing.
                        act.startActivity(Intent("com.android.settings.TTS_SETTINGS"))
                    } catch (_: Exception) {}
                }
                .padding(horizontal = 4.dp, vertical = 9.dp),
            color = SO.light,
            fontSize = 13.sp,
        )
    }
}
