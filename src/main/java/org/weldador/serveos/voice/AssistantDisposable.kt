/*
 * Tears down an assistant session when its Compose effect ends: it clears the open flag, stops any
 * Vosk listener and the TTS engine, then calls activity.resumeWake().
 */
package org.weldador.serveos.voice

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import org.weldador.serveos.MainActivity

class AssistantDisposable(
    private val voskStop: Array<(() -> Unit)?>,
    private val tts: Array<TextToSpeech?>,
    private val activity: MainActivity,
) : DisposableEffectResult {
    override fun dispose() {
        AuroraState.assistantOpen = false
        voskStop[0]?.invoke()
        tts[0]?.shutdown()
        activity.resumeWake()
    }
}
