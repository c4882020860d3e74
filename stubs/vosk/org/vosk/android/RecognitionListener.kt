// Stand-in for org.vosk.android.RecognitionListener from vosk-android, which no registry serves:
// the callbacks that SpeechService reports to, with Vosk's JSON hypotheses.
package org.vosk.android

interface RecognitionListener {
    fun onPartialResult(hypothesis: String?)
    fun onResult(hypothesis: String?)
    fun onFinalResult(hypothesis: String?)
    fun onError(exception: Exception?)
    fun onTimeout()
}
