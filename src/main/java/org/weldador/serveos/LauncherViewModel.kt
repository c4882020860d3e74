/*
 * Keeps the launcher's layout (dock, home pages, folders and recent searches) in a LauncherStore
 * and exposes it as `state`. Every change is a pure function on LauncherState passed to `update`,
 * which hands it to the store in a coroutine, so callers return before the change lands. On
 * creation the app repository is started, `ready` is raised after the first stored state arrives,
 * and an unseeded layout gets a default dock once apps are listed. A folder sits on a page as the
 * token FOLDER_PREFIX plus its id, while its contents live in the `folders` map.
 */
package org.weldador.serveos

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.weldador.serveos.data.AppEntry
import org.weldador.serveos.data.AppRepository
import org.weldador.serveos.data.Folder
import org.weldador.serveos.data.LauncherState
import org.weldador.serveos.data.LauncherStore

class LauncherViewModel(app: Application) : AndroidViewModel(app) {

    private val context = getApplication<Application>()
    val repo = AppRepository(context)
    private val store = LauncherStore(context)

    /**
     * Holds a default LauncherState until the store first emits; eager sharing keeps it current
     * even with no collectors.
     */
    val state: StateFlow<LauncherState> = store.state.stateIn(
        viewModelScope, SharingStarted.Eagerly, LauncherState()
    )

    val ready = MutableStateFlow(false)

    init {
        repo.start()
        viewModelScope.launch {
            val s = store.state.first()
            // Set before seeding finishes, so the dock can still be empty when ready turns true.
            ready.value = true
            if (!s.seeded) {
                // Suspends until the repository emits a non-empty list; if none ever comes,
                // seeding does not run.
                val apps = repo.apps.first { it.isNotEmpty() }
                seed(apps)
            }
        }
    }

    // Fills the dock with the default dialer, messaging, browser and camera apps.
    private fun seed(apps: List<AppEntry>) {
        val pm = context.packageManager
        // Returns null when nothing resolves or resolving throws; those intents are dropped below.
        fun pkgFor(i: Intent): String? = try {
            pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
        } catch (_: Exception) { null }

        // Order is dialer, messaging, browser, camera; one app handling two roles keeps only its
        // first position.
        val candidates = listOf(
            pkgFor(Intent(Intent.ACTION_DIAL)),
            pkgFor(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MESSAGING)),
            pkgFor(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER)),
            pkgFor(Intent(MediaStore.ACTION_IMAGE_CAPTURE)),
        ).filterNotNull().distinct()

        // A package only yields a dock key if it is in the app list, using the first entry with
        // that package.
        val keys = candidates.mapNotNull { pkg -> apps.firstOrNull { it.pkg == pkg }?.key }
        update { it.copy(dock = keys, seeded = true) }
    }

    fun update(f: (LauncherState) -> LauncherState) {
        viewModelScope.launch { store.update(f) }
    }

    // A home page holds five rows.
    private fun capacity(s: LauncherState) = s.columns * 5

    // ---------- Dock ----------
    fun toggleDock(key: String) = update { s ->
        if (key in s.dock) s.copy(dock = s.dock - key)
        else if (s.dock.size >= 6) s
        else s.copy(dock = s.dock + key)
    }

    // ---------- Home pages ----------
    fun addToHome(key: String) = update { s ->
        if (s.pages.any { key in it }) s
        else {
            val pages = s.pages.toMutableList()
            // With capacity 20 and page sizes [20, 12], the key goes to page 1; if every page is
            // full a new page is added.
            val slot = pages.indexOfFirst { it.size < capacity(s) }
            if (slot >= 0) pages[slot] = pages[slot] + key else pages.add(listOf(key))
            s.copy(pages = pages)
        }
    }

    fun removeFromPages(key: String) = update { s ->
        s.copy(pages = s.pages.map { it - key })
    }

    fun move(key: String, delta: Int) = update { s ->
        if (key in s.dock) {
            val list = s.dock.toMutableList()
            val i = list.indexOf(key)
            // Clamps to the ends, e.g. index 1 with delta -3 lands at 0.
            val j = (i + delta).coerceIn(0, list.lastIndex)
            list.removeAt(i); list.add(j, key)
            s.copy(dock = list)
        } else {
            val pages = s.pages.map { page ->
                if (key in page) {
                    val l = page.toMutableList()
                    val i = l.indexOf(key)
                    val j = (i + delta).coerceIn(0, l.lastIndex)
                    l.removeAt(i); l.add(j, key); l
                } else page
            }
            s.copy(pages = pages)
        }
    }

    // ---------- Folders ----------
    fun newFolder(name: String, key: String) = update { s ->
        val id = "f" + System.currentTimeMillis()
        val token = "$FOLDER_PREFIX$id"
        var placed = false
        // The first page holding the key gets the token in the key's place; the key is dropped
        // from any later page.
        val pages = s.pages.map { page ->
            if (key in page && !placed) { placed = true; page.map { if (it == key) token else it } }
            else page.minus(key)
        }.toMutableList()
        if (!placed) {
            // If the key was on no page, the token joins page 0 or, when that is full, a new page.
            if (pages[0].size < capacity(s)) pages[0] = pages[0] + token else pages.add(listOf(token))
        }
        val folders = s.folders + (id to Folder(id, name.ifBlank { "Folder" }, listOf(key)))
        s.copy(pages = pages, folders = folders)
    }

    fun addToFolder(id: String, key: String) = update { s ->
        val f = s.folders[id] ?: return@update s
        if (key in f.items) return@update s
        val folders = s.folders + (id to f.copy(items = f.items + key))
        // Removes the key from every page so it appears only inside the folder; the dock is
        // untouched.
        val pages = s.pages.map { it - key }
        s.copy(folders = folders, pages = pages)
    }

    fun removeFromFolder(id: String, key: String) = update { s ->
        val f = s.folders[id] ?: return@update s
        val newItems = f.items - key
        // Emptying a folder deletes it and its token; the removed key is not put back on a page.
        if (newItems.isEmpty()) {
            val folders = s.folders - id
            val pages = s.pages.map { it - "$FOLDER_PREFIX$id" }
            s.copy(folders = folders, pages = pages)
        } else {
            s.copy(folders = s.folders + (id to f.copy(items = newItems)))
        }
    }

    fun renameFolder(id: String, name: String) = update { s ->
        val f = s.folders[id] ?: return@update s
        s.copy(folders = s.folders + (id to f.copy(name = name.ifBlank { f.name })))
    }

    fun deleteFolder(id: String) = update { s ->
        val f = s.folders[id] ?: return@update s
        val token = "$FOLDER_PREFIX$id"
        val folders = s.folders - id
        val pages = s.pages.map { page ->
            if (token in page) page.flatMap { if (it == token) f.items else listOf(it) } else page
        }
        s.copy(folders = folders, pages = pages)
    }

    fun addPage() = update { it.copy(pages = it.pages + listOf(emptyList())) }

    fun removePage(index: Int) = update { s ->
        if (index <= 0 || index >= s.pages.size) s
        else {
            val pages = s.pages.toMutableList()
            val removed = pages.removeAt(index)
            // Keys from the removed page move to page 0 without duplicates, which can push it past
            // capacity.
            pages[0] = (pages[0] + removed).distinct()
            s.copy(pages = pages)
        }
    }

    // ---------- Search history ----------
    fun recordSearch(q: String) = update { s ->
        if (!s.keepSearchHistory || q.isBlank()) s
        else {
            val v = q.trim()
            // Newest first: a repeated query moves to the front, and only eight are kept.
            val list = (listOf(v) + s.recentSearches.filter { it != v }).take(8)
            s.copy(recentSearches = list)
        }
    }

    override fun onCleared() {
        // Stops the repository started in init.
        repo.stop()
    }
}
