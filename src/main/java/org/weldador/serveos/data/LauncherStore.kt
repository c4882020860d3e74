/*
 * Stores launcher settings, home-screen pages, dock, folders, widgets and recent searches in
 * Preferences DataStore by turning a LauncherState into JSON text and back. Readers collect the
 * state flow, which decodes the stored string on each emission. Writers call update with a
 * transform, which decodes the current string, applies the transform and encodes the result inside
 * one DataStore edit. When the key is absent or decoding fails, a default LauncherState is used
 * instead.
 */
package org.weldador.serveos.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * The preferencesDataStore delegate is declared at top level so that a single DataStore instance
 * backs the "serveos" file in each process.
 */
val Context.serveDataStore: DataStore<Preferences> by preferencesDataStore(name = "serveos")

/**
 * Keeps the whole launcher state as a single JSON blob under one key and always edits it as a whole.
 */
class LauncherStore(private val ctx: Context) {
    // Every field lives under this one string key, so a read or write always handles the full
    // state.
    private val key = stringPreferencesKey("state_v1")

    // A missing key maps to a default LauncherState, and unreadable text also yields defaults
    // through decode, so collectors never receive null.
    val state: Flow<LauncherState> = ctx.serveDataStore.data.map { it[key]?.let(::decode) ?: LauncherState() }

    suspend fun update(f: (LauncherState) -> LauncherState) {
        // The read, transform and write happen inside one edit, which DataStore runs one at a
        // time, so concurrent updates each start from the previous result. If f throws, nothing is
        // written.
        ctx.serveDataStore.edit { prefs ->
            val cur = prefs[key]?.let(::decode) ?: LauncherState()
            prefs[key] = encode(f(cur))
        }
    }

    companion object {
        fun encode(s: LauncherState): String {
            val root = JSONObject()
            root.put("columns", s.columns)
            root.put("iconSize", s.iconSize)
            root.put("accent", s.accent)
            root.put("clockStyle", s.clockStyle)
            root.put("use24h", s.use24h)
            root.put("showSeconds", s.showSeconds)
            root.put("reducedMotion", s.reducedMotion)
            root.put("wallpaper", s.wallpaper)
            root.put("swipeUp", s.swipeUp)
            root.put("swipeDown", s.swipeDown)
            root.put("weatherCity", s.weatherCity)
            root.put("showLabels", s.showLabels)
            root.put("greetingName", s.greetingName)
            root.put("keepSearchHistory", s.keepSearchHistory)
            root.put("seeded", s.seeded)
            root.put("startupEnabled", s.startupEnabled)
            root.put("startupStyle", s.startupStyle)
            root.put("startupDurationMs", s.startupDurationMs)
            root.put("startupBranding", s.startupBranding)
            root.put("startupWelcome", s.startupWelcome)
            root.put("startupSound", s.startupSound)
            root.put("introSeen", s.introSeen)
            root.put("introOnBoot", s.introOnBoot)
            root.put("lastBootCount", s.lastBootCount)
            root.put("hideAppIcon", s.hideAppIcon)
            root.put("themedDock", s.themedDock)
            root.put("weatherEnabled", s.weatherEnabled)
            root.put("wakeWord", s.wakeWord)
            root.put("popOver", s.popOver)
            root.put("auroraVoice", s.auroraVoice)
            // Pages become an array of arrays, one inner array of item strings per page.
            root.put("dock", JSONArray(s.dock))
            root.put("pages", JSONArray(s.pages.map { JSONArray(it) }))
            root.put("folders", JSONObject().apply {
                // The JSON keys come from each folder's own id, not from the keys of the folders
                // map.
                s.folders.values.forEach { put(it.id, JSONObject().put("name", it.name).put("items", JSONArray(it.items))) }
            })
            // Widgets are stored as objects with the short keys "id" and "h", which decode reads
            // back.
            root.put("widgets", JSONArray(s.widgets.map { JSONObject().put("id", it.id).put("h", it.heightDp) }))
            root.put("recent", JSONArray(s.recentSearches))
            return root.toString()
        }

        /**
         * Any exception thrown below, such as malformed JSON or a widget without "id", abandons
         * the whole parse and returns defaults rather than a partly filled state.
         */
        fun decode(raw: String): LauncherState = try {
            val o = JSONObject(raw)
            val d = LauncherState()
            // A missing or non-array value becomes an empty list.
            fun JSONArray?.strs(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }
            val pagesArr = o.optJSONArray("pages")
            // A missing or empty "pages" array decodes as a single empty page, so the result
            // always has at least one page.
            val pages = if (pagesArr == null || pagesArr.length() == 0) listOf(emptyList())
                        else (0 until pagesArr.length()).map { pagesArr.optJSONArray(it).strs() }
            val foldersObj = o.optJSONObject("folders")
            val folders = mutableMapOf<String, Folder>()
            foldersObj?.keys()?.forEach { id ->
                val f = foldersObj.getJSONObject(id)
                // A folder without a name gets "Folder", and one without items gets an empty list.
                folders[id] = Folder(id, f.optString("name", "Folder"), f.optJSONArray("items").strs())
            }
            val wArr = o.optJSONArray("widgets")
            val widgets = if (wArr == null) emptyList() else
                (0 until wArr.length()).map { i -> wArr.getJSONObject(i).let { WidgetEntry(it.getInt("id"), it.optInt("h", 160)) } }
            // Numeric settings are clamped, so stored columns 8 decode as 6 and iconSize 30
            // decodes as 40. Some absent fields take the LauncherState defaults, while others take
            // the literal fallbacks written here.
            LauncherState(
                columns = o.optInt("columns", d.columns).coerceIn(3, 6),
                iconSize = o.optInt("iconSize", d.iconSize).coerceIn(40, 76),
                accent = o.optLong("accent", d.accent),
                clockStyle = o.optString("clockStyle", d.clockStyle),
                use24h = o.optBoolean("use24h", d.use24h),
                showSeconds = o.optBoolean("showSeconds", d.showSeconds),
                reducedMotion = o.optBoolean("reducedMotion", d.reducedMotion),
                wallpaper = o.optString("wallpaper", d.wallpaper),
                swipeUp = o.optString("swipeUp", d.swipeUp),
                swipeDown = o.optString("swipeDown", d.swipeDown),
                weatherCity = o.optString("weatherCity", ""),
                showLabels = o.optBoolean("showLabels", true),
                greetingName = o.optString("greetingName", ""),
                dock = o.optJSONArray("dock").strs(),
                pages = pages,
                folders = folders,
                widgets = widgets,
                recentSearches = o.optJSONArray("recent").strs(),
                keepSearchHistory = o.optBoolean("keepSearchHistory", true),
                seeded = o.optBoolean("seeded", false),
                startupEnabled = o.optBoolean("startupEnabled", true),
                startupStyle = o.optString("startupStyle", "standard"),
                startupDurationMs = o.optInt("startupDurationMs", 5000),
                startupBranding = o.optBoolean("startupBranding", true),
                startupWelcome = o.optBoolean("startupWelcome", true),
                startupSound = o.optBoolean("startupSound", false),
                introSeen = o.optBoolean("introSeen", false),
                introOnBoot = o.optBoolean("introOnBoot", true),
                lastBootCount = o.optInt("lastBootCount", -1),
                hideAppIcon = o.optBoolean("hideAppIcon", false),
                themedDock = o.optBoolean("themedDock", true),
                weatherEnabled = o.optBoolean("weatherEnabled", true),
                wakeWord = o.optBoolean("wakeWord", false),
                popOver = o.optBoolean("popOver", false),
                auroraVoice = o.optString("auroraVoice", ""),
            )
        } catch (_: Exception) {
            // Failures are swallowed, so callers cannot tell corrupt data apart from a first run.
            LauncherState()
        }
    }
}
