package org.weldador.serveos.data

/**
 * One value object that captures every piece of user-tunable launcher
 * behaviour. Every option has a default below.
 */
data class LauncherState(
    // ── Home ─────────────────────────────────────────────────────────
    val columns: Int = 4,
    val iconSize: Int = 56,
    val accent: Long = 0xFF268BFFL,        // ARGB
    val clockStyle: String = "digital",
    val use24h: Boolean = false,
    val showSeconds: Boolean = false,
    val reducedMotion: Boolean = false,
    val wallpaper: String = "serveos",
    val swipeUp: String = "drawer",
    val swipeDown: String = "search",
    val weatherCity: String = "",
    val showLabels: Boolean = true,        // show app labels under icons
    val greetingName: String = "",         // optional name for the home greeting

    // ── Layout ───────────────────────────────────────────────────────
    val dock: List<String> = emptyList(),
    /**
     * Page-major list: pages[i] is the ordered list of package names on
     * page i. Empty inner list = empty page.
     */
    val pages: List<List<String>> = listOf(emptyList()),
    /** Folder registry. */
    val folders: Map<String, Folder> = emptyMap(),
    /** Home-screen widgets. */
    val widgets: List<WidgetEntry> = emptyList(),

    // ── Search ────────────────────────────────────────────────────────
    val recentSearches: List<String> = emptyList(),
    val keepSearchHistory: Boolean = true,

    // ── Boot ──────────────────────────────────────────────────────────
    val seeded: Boolean = false,
    val startupEnabled: Boolean = true,
    val startupStyle: String = "standard",
    val startupDurationMs: Int = 5000,
    val startupBranding: Boolean = true,
    val startupWelcome: Boolean = true,
    val startupSound: Boolean = false,
    val introSeen: Boolean = false,
    /** Run the intro flow on every boot instead of only once. */
    val introOnBoot: Boolean = true,
    /** Last boot count seen; -1 when none has been recorded yet. */
    val lastBootCount: Int = -1,
    val hideAppIcon: Boolean = false,

    // ── Toggles ──────────────────────────────────────────────────────
    /** Recolor the dock icons to the accent. On by default. */
    val themedDock: Boolean = true,
    /** Show weather on home. */
    val weatherEnabled: Boolean = true,
    /** "Hey Aurora" wake-word. */
    val wakeWord: Boolean = false,
    /** Open dock apps in a small pop-over card. */
    val popOver: Boolean = false,

    // ── Aurora AI ─────────────────────────────────────────────────────
    /** Named persona for the voice assistant. */
    val auroraVoice: String = "",
)
