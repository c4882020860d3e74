/*
 * Handles one platform speech-recognition attempt for the assistant and mirrors its progress into
 * Compose state. Partial and final text go to heard, and a non-blank final result is passed to
 * handle, whose reply is spoken through assistantSay. The recognizer is destroyed after results
 * and after errors, so each instance serves a single attempt. On an error with nothing heard, it
 * asks for the mic, retries once by bumping round, or falls back to voskListen.
 */
package org.weldador.serveos.voice

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.weldador.serveos.MainActivity
import org.weldador.serveos.data.AppEntry

class AssistantRecognitionListener(
    private val listening: MutableState<Boolean>,
    private val recognizer: SpeechRecognizer,
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val voskStop: Array<(() -> Unit)?>,
    private val heard: MutableState<String>,
    private val reply: MutableState<String>,
    private val retries: MutableState<Int>,
    private val round: MutableState<Int>,
    private val apps: List<AppEntry>,
    private val onLaunch: (AppEntry) -> Unit,
    private val tts: Array<TextToSpeech?>,
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {
        listening.value = true
    }

    override fun onBeginningOfSpeech() {}

    override fun onRmsChanged(rmsdB: Float) {}

    override fun onBufferReceived(buffer: ByteArray?) {}

    override fun onEndOfSpeech() {
        listening.value = false
    }

    override fun onError(error: Int) {
        listening.value = false
        recognizer.destroy()
        // Text already heard from partial results is kept instead of being replaced by an error
        // message, and no fallback or retry starts.
        if (heard.value.isNotBlank()) return
        when {
            error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                activity.requestMic()
                reply.value = "Allow microphone access so I can hear you, then tap the orb."
            }
            // A busy recognizer is retried only while retries is below 1. After one bump, the next
            // busy error takes the Vosk path.
            error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY && retries.value < 1 -> {
                // One quiet retry after a short pause; bumping round restarts recognition.
                retries.value++
                scope.launch { delay(700); round.value++ }
            }
            else -> {
                // Fall back to the offline Vosk recognizer.
                reply.value = "Go ahead, I'm listening"
                listening.value = true
                // The stop function is kept in the shared array slot so that AssistantDisposable
                // can cancel Vosk when the assistant closes.
                voskStop[0] = voskListen(
                    activity,
                    { part -> heard.value = part },
                    { text ->
                        listening.value = false
                        heard.value = text
                        scope.launch { handle(activity, text, apps, onLaunch) { assistantSay(tts, reply, it) } }
                    },
                    {
                        listening.value = false
                        reply.value = "I didn't catch that. Tap the orb to try again. (code $error)"
                    },
                )
            }
        }
    }

    override fun onResults(results: Bundle?) {
        listening.value = false
        // Only the top-ranked hypothesis is used. A missing bundle or list gives empty text, which
        // skips handle.
        val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            ?: ""
        heard.value = text
        recognizer.destroy()
        if (text.isNotBlank()) scope.launch { handle(activity, text, apps, onLaunch) { assistantSay(tts, reply, it) } }
    }

    override fun onPartialResults(partialResults: Bundle?) {
        partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            ?.let { heard.value = it }
    }

    override fun onEvent(eventType: Int, params: Bundle?) {}
}
