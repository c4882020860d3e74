package org.weldador.serveos.voice

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

// Shut down the text-to-speech engine when leaving the picker.
class VoicePickerDisposable(private val tts: Array<TextToSpeech?>) : DisposableEffectResult {
    override fun dispose() {
        // A null slot means no engine was created.
        tts[0]?.shutdown()
    }
}
