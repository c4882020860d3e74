package org.weldador.serveos.startup

/**
 * Startup animation settings: the animation style, its duration in
 * milliseconds, and whether branding, the welcome message and sound
 * are shown or played.
 */
data class ServeOSStartupSettings(
    val style: String,
    val durationMs: Int,
    val showBranding: Boolean,
    val showWelcome: Boolean,
    val sound: Boolean,
)
