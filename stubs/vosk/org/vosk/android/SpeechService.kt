// Stand-in for org.vosk.android.SpeechService from vosk-android, which no registry serves: records
// mono 16-bit audio from the microphone on a thread of its own, feeds it to an org.vosk.Recognizer
// and reports partial, final and timeout results to the listener on the main thread.
package org.vosk.android

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.IOException
import org.vosk.Recognizer

class SpeechService(private val recognizer: Recognizer, sampleRate: Float) {
    private val rate = sampleRate.toInt()
    // A fifth of a second of samples per read.
    private val bufferSize = rate / 5
    private val main = Handler(Looper.getMainLooper())
    private val recorder = AudioRecord(
        MediaRecorder.AudioSource.VOICE_RECOGNITION, rate,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2,
    )
    private var thread: Thread? = null

    init {
        if (recorder.state == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release()
            throw IOException("The microphone could not be opened")
        }
    }

    fun startListening(listener: RecognitionListener): Boolean = startListening(listener, -1)

    /** Listens until [stop], or for [timeout] ms when it is not negative. */
    fun startListening(listener: RecognitionListener, timeout: Int): Boolean {
        if (thread != null) return false
        thread = Thread { record(listener, if (timeout < 0) -1 else timeout.toLong() * rate / 1000) }
            .also { it.start() }
        return true
    }

    private fun record(listener: RecognitionListener, samples: Long) {
        var left = samples
        val buffer = ShortArray(bufferSize)
        try {
            recorder.startRecording()
            while (!Thread.currentThread().isInterrupted && left != 0L) {
                val n = recorder.read(buffer, 0, buffer.size)
                if (n < 0) throw IOException("Reading the microphone failed with $n")
                if (recognizer.acceptWaveForm(buffer, n)) recognizer.result.let { main.post { listener.onResult(it) } }
                else recognizer.partialResult.let { main.post { listener.onPartialResult(it) } }
                if (left > 0) left = maxOf(0L, left - n)
            }
            recorder.stop()
            recognizer.finalResult.let { main.post { listener.onFinalResult(it) } }
            if (left == 0L) main.post { listener.onTimeout() }
        } catch (e: Exception) {
            main.post { listener.onError(e) }
        }
    }

    /** Stops recording; the final result follows. */
    fun stop(): Boolean {
        val t = thread ?: return false
        t.interrupt()
        t.join()
        thread = null
        return true
    }

    fun shutdown() {
        stop()
        recorder.release()
    }
}
