/*
 * Holds process-wide launcher and assistant flags plus the loaded Vosk model, as volatile fields
 * that are readable across threads.
 */
package org.weldador.serveos.voice

import org.vosk.Model

object AuroraState {
    @Volatile var launcherVisible = false
    @Volatile var assistantOpen = false
    @Volatile var popOver = false
    @Volatile var model: Model? = null

    // session chat history, outlives assistant open/close.
    val history = mutableListOf<Pair<String, String>>()
}
