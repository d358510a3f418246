package pl.calmeto.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

// This file shows one part of the TvModel class: the state and actions behind the
// TV screens, covering settings downloads, the category view, catalog filters and
// focus, the programme guide and search, upstream syncing, playback problem checks
// and restoring saved state. Members used here but declared in other parts:
//   internal val discoverySeed: Long
//   val shuffleEpoch: Int
//   fun catalogSortMode(section: Section = ...): String
//   val source: Source?
//   val section: Section
//   var screen: String
//   var catalog: Map<Section, List<Entry>>
//   var restoringLibrary: Boolean (private set)
//   private var restoringSavedAccount: Boolean
//   var query: String
//   var group: String
//   var onlyFavourites: Boolean
//   var activeListId: String?
//   fun connect(input: Source, persist: Boolean = true, restoring: Boolean = false)
//   fun home()
class TvModel(application: Application, private val settings: AppSettings) : AndroidViewModel(application) {
    private var settingsReturnAction = ""
    private var settingsCategory: String? = null

    private var downloadsFromSettings = false

    fun openSettingsDownloads() {
        settingsCategory = "Sieć i dane›Pobieranie"
        downloadsFromSettings = true
        screen = "downloads"
        contentFocusEpoch += 1
    }

    fun closeDownloads() {
        // When downloads were opened from settings, closing returns there with the downloads
        // action focused instead of going home.
        if (downloadsFromSettings) {
            downloadsFromSettings = false
            settingsReturnAction = "action:Pobrane filmy i odcinki"
            screen = "settings"
            contentFocusEpoch += 1
        } else if (settings.string("interface") == "tv") {
            home()
        } else {
            screen = "more"
        }
    }

    var programmes by mutableStateOf<List<Programme>>(emptyList())
        private set
    var detailError by mutableStateOf<String?>(null)
        private set
    var statsVersion by mutableIntStateOf(0)
        private set
    var frequentFirst by mutableStateOf(false)
    var remindersVersion by mutableIntStateOf(0)
    internal var tvCategoryPage by mutableStateOf<TvCategoryPage?>(null)
    internal var tvCategoryFocusRequest by mutableIntStateOf(0)
    internal var tvCategoryReturnToFilter = false
    internal var tvToolbarReturn: String? = null
    var channelBannerEpoch by mutableIntStateOf(0)
        private set

    internal fun openTvCategory(category: String, ordered: List<Entry>, base: List<Entry>, fromFilter: Boolean = false) {
        val account = source ?: return
        // The live section has no category page, and nothing happens without a source.
        if (section == Section.LIVE) return
        tvCategoryReturnToFilter = false
        tvCategoryPage = TvCategoryPage(
            account.sourceKey, section, category, base, ordered,
            catalogSortMode(), discoverySeed + shuffleEpoch, fromFilter
        )
        tvCategoryFocusRequest += 1
    }

    internal fun closeTvCategory() {
        // Read before the page is cleared, because the flag lives on the page.
        tvCategoryReturnToFilter = tvCategoryPage?.returnToFilter == true
        tvCategoryPage = null
        contentFocusEpoch += 1
        tvCategoryFocusRequest += 1
    }

    var contentFocusEpoch by mutableIntStateOf(0)
    var catalogFocus = mapOf<Section, String>()
    var catalogFocusShelf = mapOf<Section, String>()
    var catalogEntryEpoch by mutableIntStateOf(0)
        private set

    val hasCatalogFilters: Boolean
        get() = group.isNotBlank() || onlyFavourites || activeListId != null || frequentFirst

    fun resetCatalogPosition() {
        // Only the current section's saved focus is dropped; other sections keep theirs.
        catalogFocus = catalogFocus - section
        catalogEntryEpoch += 1
        contentFocusEpoch += 1
    }

    fun chooseCategory(value: String) {
        group = value
        resetCatalogPosition()
    }

    fun clearCatalogFilters() {
        group = ""
        onlyFavourites = false
        activeListId = null
        frequentFirst = false
        // The search screen keeps its query when filters are cleared.
        if (screen != "search") query = ""
        resetCatalogPosition()
    }

    fun filterWatchList(id: String?) {
        activeListId = id
        // Choosing a list also turns on the favourites filter, and a null id turns both off.
        onlyFavourites = id != null
        resetCatalogPosition()
    }

    var channelDigits by mutableStateOf("")
    var sourcesVersion by mutableIntStateOf(0)
    var guideData by mutableStateOf<Map<String, List<Programme>>>(emptyMap())
        private set
    var guideBusy by mutableStateOf(false)
        private set
    var guideStates by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var programmeSearchBusy by mutableStateOf(false)
        private set
    var programmeSearchProgress by mutableIntStateOf(0)
        private set
    var programmeSearchNote by mutableStateOf<String?>(null)
        private set
    internal var upstreamSnapshot by mutableStateOf<UpstreamSnapshot?>(null)
    private var problemsJob: Job? = null
    private var upstreamSyncJob: Job? = null

    private fun syncUpstreamsInBackground(account: Source) {
        if (!FrogAccess.owns(account)) return
        upstreamSyncJob?.cancel()
        val version = generation
        upstreamSyncJob = viewModelScope.launch {
            val snapshot = FrogUpstreamClient.history(account.sourceKey) ?: return@launch
            // Drops a snapshot that arrives after the generation changed, so a late reply cannot
            // show upstream history for a previous account.
            if (generation != version) return@launch
            upstreamSnapshot = snapshot
        }
    }

    private val catalogLoads = mutableMapOf<Section, Deferred<List<Entry>>>()
    internal var generation = 0

    @Volatile
    internal var backgroundLoadThread = 0

    private val afterRestore = mutableListOf<() -> Unit>()

    /**
     * Returns the cached entries of [section], or loads them on the IO dispatcher,
     * sharing one load between concurrent callers. The result is stored in [catalog]
     * only if no newer generation started meanwhile.
     */
    internal suspend fun sectionEntries(source: Source, section: Section, background: Boolean = false): List<Entry> {
        catalog[section]?.let { return it }
        val version = generation
        // A foreground request brings a demoted background loader back to normal priority.
        if (!background) {
            // Zero means no background loader thread is recorded.
            backgroundLoadThread.takeIf { it > 0 }?.let { thread ->
                runCatching { android.os.Process.setThreadPriority(thread, 0) }
            }
        }
        val deferred = catalogLoads.getOrPut(section) {
            viewModelScope.async(Dispatchers.IO) { loadSectionEntries(source, section, background) }
        }
        try {
            val entries = deferred.await()
            // A result from an older generation is still returned to this caller but is not
            // cached, so it cannot overwrite the catalog of a newer source.
            if (version == generation) catalog = catalog + (section to entries)
            return entries
        } finally {
            // Only a finished load is dropped, and only if the map still holds this same instance.
            // A caller cancelled mid-await leaves a running load for others to share, and a newer
            // load started after cancelCatalogLoads is not removed by a stale caller.
            if (deferred.isCompleted && catalogLoads[section] === deferred) catalogLoads.remove(section)
        }
    }

    private fun cancelCatalogLoads() {
        catalogLoads.values.forEach { it.cancel() }
        catalogLoads.clear()
    }

    fun whenRestored(action: () -> Unit) {
        if (restoringLibrary) afterRestore += action else action()
    }

    private fun restored() {
        restoringLibrary = false
        restoringSavedAccount = false
        // The flags are cleared first, so whenRestored called from a queued action runs at once.
        // Copying before clearing lets those actions run without touching the list being iterated.
        val queued = afterRestore.toList()
        afterRestore.clear()
        queued.forEach { it() }
    }

    fun sendPlaybackProblemsSoon(wait: Long = 5_000) {
        val account = source ?: return
        if (account.type != SourceType.XTREAM || !FrogAccess.owns(account)) return
        // A pending send is not restarted. Further calls while it waits are ignored, so the delay
        // counts from the first call.
        if (problemsJob?.isActive == true) return
        problemsJob = viewModelScope.launch(Dispatchers.IO) {
            kotlinx.coroutines.delay(wait)
            diagnostics.sendNewProblems(account)
        }
    }
}
