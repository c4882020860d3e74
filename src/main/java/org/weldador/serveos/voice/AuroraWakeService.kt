package org.weldador.serveos.voice

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import org.json.JSONObject
import org.weldador.serveos.MainActivity
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService
import org.vosk.android.StorageService

/**
 * Always-on "Hey Aurora" listener. Vosk recognizes speech on the device against a
 * small grammar; as soon as "aurora" is heard the mic is released and the assistant
 * is opened in MainActivity.
 */
class AuroraWakeService : Service() {

    private var speech: SpeechService? = null
    private var model: Model? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * 0 lets the first wake and the first watchdog check pass at once. Later it holds the time of
     * the last wake.
     */
    private var lastWake = 0L
    /**
     * Keeps the self-rescheduling watchdog posted only once, however often startListening runs.
     */
    private var watching = false

    // Every 15s: restart listening when the mic is idle, the assistant is closed
    // and no wake happened in the last 5s.
    private val watchdog = object : Runnable {
        override fun run() {
            if (!AuroraState.assistantOpen && speech == null && model != null &&
                System.currentTimeMillis() - lastWake > 5_000) startListening()
            // Reschedules itself. Only removeCallbacksAndMessages in onDestroy ends the loop.
            main.postDelayed(this, 15_000)
        }
    }

    private val listener = object : RecognitionListener {
        // Vosk puts in-progress words under "partial" and finished ones under "text". Checking
        // partials lets the wake fire before the utterance ends.
        override fun onPartialResult(hypothesis: String?) { check(hypothesis, "partial") }
        override fun onResult(hypothesis: String?) { check(hypothesis, "text") }
        override fun onFinalResult(hypothesis: String?) { check(hypothesis, "text") }
        // Listening has ended, so the mic is released and the watchdog or a re-arm listens again.
        override fun onError(exception: Exception?) { releaseMic() }
        override fun onTimeout() { releaseMic() }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ACTION_RESUME re-arms the listener, ACTION_PAUSE releases the mic, ACTION_STOP
    // ends the service. Anything else starts in the foreground and loads the model.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_RESUME -> {
                // Clearing the flag lets the watchdog and the 60s cool-down re-arm later.
                AuroraState.assistantOpen = false
                if (speech == null && model != null) startListening()
                return START_STICKY
            }
            ACTION_PAUSE -> { releaseMic(); return START_STICKY }
            // NOT_STICKY so the system does not recreate a service that was stopped on purpose.
            ACTION_STOP -> { stopSelf(); return START_NOT_STICKY }
        }
        startInForeground()
        // The guard keeps repeated start commands from reloading the model while listening, and a
        // loaded model is reused. The unpack is asynchronous, and listening begins in its callback;
        // a second unpack that finishes later closes its own model.
        if (speech == null && model != null) startListening()
        else if (speech == null) StorageService.unpack(this, "model-en-us", "model",
            { m -> if (model != null) m.close() else { model = m; AuroraState.model = m; startListening() } },
            { _ -> stopSelf() })   // unpack failed → stop
        return START_STICKY
    }

    // Release the mic: stop and shut down the speech service.
    private fun releaseMic() {
        // Errors are swallowed so speech always ends up null and a later start can create a fresh
        // one.
        try { speech?.stop(); speech?.shutdown() } catch (_: Exception) {}
        speech = null
    }

    private fun startListening() {
        // The watchdog is armed on the first listen, so it never runs if the model fails to load.
        if (!watching) { watching = true; main.postDelayed(watchdog, 15_000) }
        if (speech != null) return
        try {
            // The grammar limits matches to these phrases. "[unk]" absorbs other speech. 16000 Hz
            // must be the same here and in SpeechService.
            val rec = Recognizer(model, 16000.0f, "[\"hey aurora\", \"aurora\", \"[unk]\"]")
            speech = SpeechService(rec, 16000.0f).also { it.startListening(listener) }
        } catch (_: Exception) { stopSelf() }
    }

    // Called for partial and final results; a 4s debounce keeps one utterance from
    // waking twice. The mic is released before the assistant opens.
    private fun check(hypothesis: String?, key: String) {
        // A null or malformed hypothesis gives "", which never matches.
        val text = try { JSONObject(hypothesis ?: "{}").optString(key) } catch (_: Exception) { "" }
        // Example: a partial at t=0 wakes; the final result for the same utterance at t=1200ms
        // fails 1200 > 4000 and is ignored.
        if (text.contains("aurora") && System.currentTimeMillis() - lastWake > 4_000) {
            lastWake = System.currentTimeMillis()
            // The mic is freed first so the opened assistant can record.
            releaseMic()
            wake()
            // Re-arm after a 60s cool-down if the assistant did not take over.
            main.postDelayed({
                if (!AuroraState.assistantOpen && speech == null && model != null) startListening()
            }, 60_000)
        }
    }

    // Opens the assistant when the launcher is visible, or when pop-over is enabled
    // and overlays are allowed. Otherwise just resumes listening.
    private fun wake() {
        // From API 29, activities cannot start from the background unless an exemption applies;
        // overlay permission is one.
        if (AuroraState.launcherVisible ||
            (AuroraState.popOver && (Build.VERSION.SDK_INT < 29 ||
                                     Settings.canDrawOverlays(this)))) {
            try {
                // NEW_TASK is required when starting an activity from a Service context.
                startActivity(Intent(this, MainActivity::class.java)
                    .setAction(ACTION_ASSISTANT)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                              Intent.FLAG_ACTIVITY_SINGLE_TOP))
                // No re-arm here; listening resumes on ACTION_RESUME or the 60s cool-down.
                return
            } catch (_: Exception) {}
        }
        main.post {
            if (!AuroraState.assistantOpen && speech == null && model != null) startListening()
        }
    }

    private fun startInForeground() {
        // Cancel the notification with id 7; cancelling an id that was never posted
        // is a no-op.
        try { getSystemService(NotificationManager::class.java).cancel(7) } catch (_: Exception) {}
        val mgr = getSystemService(NotificationManager::class.java)
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL, "Hey Aurora", NotificationManager.IMPORTANCE_LOW))
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_ALERT, "Aurora wake alerts",
                NotificationManager.IMPORTANCE_HIGH))
        val open = PendingIntent.getActivity(this, 1,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        // Posted as foreground notification id 77 on the low-importance channel.
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Listening for \"Hey Aurora\"")
            .setContentText("Processed on this phone. Turn off in ServeOS Settings.")
            .setOngoing(true).setContentIntent(open)
            .build()
        // Declare the microphone foreground-service type on Android 11+.
        ServiceCompat.startForeground(this, 77, n,
            if (Build.VERSION.SDK_INT >= 30)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
    }

    override fun onDestroy() {
        // Drops the watchdog and any pending cool-down or re-arm posts so none run after destroy.
        main.removeCallbacksAndMessages(null)
        try { speech?.stop(); speech?.shutdown() } catch (_: Exception) {}
        speech = null
        super.onDestroy()
    }

    companion object {
        const val CHANNEL = "aurora_listen"
        const val CHANNEL_ALERT = "aurora_alert"
        const val ACTION_PAUSE = "org.weldador.serveos.WAKE_PAUSE"
        const val ACTION_STOP = "org.weldador.serveos.WAKE_STOP"
        const val ACTION_RESUME = "org.weldador.serveos.WAKE_RESUME"
    }
}
