package pl.calmeto.app

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.ZoneId
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class TvModel(application: Application) : AndroidViewModel(application) {
    private var catalogJob: Job? = null
    private var generation = 0
    private var homeNavigationJob: Job? = null
    private var homeSnapshot: Pair<String, HomeLibrary>? = null
    private var libraryLoading = false
    private var screenNavigationVersion = 0
    private val homeLibraryMemory = HomeLibraryMemory()
    private val homePreparation = Mutex()
    private var settingsOpener = ""
    var libraryProgress: Float? by mutableStateOf(null)
        private set
    private val guideCheckedAt = mutableMapOf<String, Long>()
    private val guideCheckedDay = mutableMapOf<String, String>()

    fun continuationEpisode(entry: Entry): Episode? {
        val account = source ?: return null
        val series = episodes.filter { it.entry.parentId == entry.id }
        // With no saved session, or a saved episode no longer in the list, playback starts at the
        // first episode.
        val saved = vault.seriesSession(account, entry)?.entry ?: return series.firstOrNull()
        val current = series.indexOfFirst { it.entry.id == saved.id }
        if (current < 0) return series.firstOrNull()
        val finished = current in series.indices && finished(series[current].entry)
        // A finished episode advances to the next one. The last episode is returned again.
        return if (finished) series.getOrNull(current + 1) ?: series[current] else series[current]
    }



    private val vault = Vault(application)
    private val settings = AppSettings(application)

    internal fun homeRequest(): HomeLibraryMemory.Request = HomeLibraryMemory.Request(
        source,
        mediaCatalog(Section.MOVIES),
        mediaCatalog(Section.SERIES),
        channels(),
        statsVersion,
        settings.bool("resume"),
        discoverySeed + shuffleEpoch
    )

    // A stored snapshot is only a fallback while the movie or series catalog
    // is still incomplete.
    internal suspend fun prepareHomeLibrary(target: HomeLibraryMemory.Request): HomeLibrary =
        homePreparation.withLock {
            // The mutex serializes preparation, so concurrent callers with the same request reuse
            // the first result instead of building it again.
            homeLibraryMemory.read(target)?.let { return it }

            val owner = target.source
            if (owner != null &&
                (!catalog.containsKey(Section.MOVIES) || !catalog.containsKey(Section.SERIES))
            ) {
                homeSnapshot?.takeIf { it.first == owner.sourceKey }?.let { return it.second }
            }

            val built = withContext(Dispatchers.Default) { buildLibrary(target, this@TvModel) }
            // Stops here if the caller was cancelled while the library was being built, so a stale
            // result is never stored.
            coroutineContext.ensureActive()
            // The result is cached only if the inputs have not changed during the build. Otherwise
            // it is returned to this caller but not kept.
            if (target.matches(homeRequest())) {
                homeLibraryMemory.store(target, built)
                // A snapshot is written only for Xtream sources, only once both catalogs are
                // loaded, and never for an empty library. This keeps a partial library out of the
                // stored fallback.
                if (
                    owner != null &&
                    owner.type == SourceType.XTREAM &&
                    catalog.containsKey(Section.MOVIES) &&
                    catalog.containsKey(Section.SERIES) &&
                    !HomeSnapshotCodec.isEmpty(built)
                ) {
                    saveHomeSnapshot(owner, built)
                }
            }
            built
        }

    private fun loadLibraryInBackground(account: Source) {
        val scope = generation
        // A missing or non-numeric saved row count gives 0, which selects the -1f progress value
        // below.
        val estimate = settings.string("library-rows-${account.sourceKey}").toIntOrNull() ?: 0
        val withProgress = homeSnapshot == null
        libraryLoading = true
        // Progress is reset only when no snapshot exists to show while loading.
        if (withProgress) libraryProgress = if (estimate > 0) 0f else -1f
        viewModelScope.launch { loadLibrary(account, scope, estimate, withProgress) }
    }

    /**
     * Loads the Xtream catalog when needed, then prepares the home library.
     * A failed catalog load only sets a message; the home library is still prepared.
     */
    private suspend fun prepareHomeScreen() {
        val current = source ?: return
        try {
            current.takeIf { it.type == SourceType.XTREAM }?.let { account ->
                coroutineScope { loadCatalog(account) }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the navigation job stops instead of reporting a failed
            // load.
            throw error
        } catch (error: Throwable) {
            CatalogLog.w("Wczytanie biblioteki: ${error.javaClass.name}", error)
            message = if (CatalogLog.memory(error)) {
                "Za mało pamięci na wczytanie katalogu. Zamknij inne aplikacje i spróbuj ponownie."
            } else {
                "Nie udało się pobrać części biblioteki. Możesz spróbować ponownie."
            }
        }
        // The request is rebuilt after the catalog load so it reflects the newly loaded sections.
        val target = withContext(Dispatchers.Default) { buildRequest(this@TvModel) }
        prepareHomeLibrary(target)
    }

    private fun saveHomeSnapshot(account: Source, value: HomeLibrary) {
        viewModelScope.launch(Dispatchers.IO) { saveSnapshot(value, this@TvModel, account) }
    }

    fun home() {
        query = ""
        group = ""
        if (source == null) {
            homeEpoch++
            screen = "home"
        } else if (libraryLoading && homeSnapshot != null) {
            // The library keeps loading in the background and a snapshot
            // exists, so Home opens at once.
            homeNavigationJob?.cancel()
            catalogJob?.cancel()
            homeEpoch++
            screen = "home"
        } else {
            homeNavigationJob?.cancel()
            catalogJob?.cancel()
            // Both counters are captured so the screen change below is skipped if a newer request
            // starts first.
            val scope = generation
            val navigation = screenNavigationVersion
            homeNavigationJob = viewModelScope.launch {
                prepareHomeScreen()
                // Commit only if no newer generation or navigation happened meanwhile.
                if (scope == generation && navigation == screenNavigationVersion) {
                    homeEpoch++
                    homeNavigationJob = null
                    screen = "home"
                }
            }
        }
    }

    fun showGuide() {
        settingsOpener = ""
        screen = "guide"
        scanProgrammeGuide()
    }

    /**
     * The zone id is part of the key, so a time zone change also makes cached guides stale.
     */
    private fun guideDay(): String = ZoneId.systemDefault().let { "${it.id}|${LocalDate.now(it)}" }

    private fun guideFresh(id: String) =
        guideCheckedDay[id] == guideDay() && id in guideData && guideStates[id] != "error"

    private fun storeGuide(entry: Entry, rows: List<Programme>, day: String = guideDay()) {
        guideData = guideData + (entry.id to rows)
        // An empty programme list is recorded as "missing", not "ready".
        guideStates = guideStates + (entry.id to if (rows.isEmpty()) "missing" else "ready")
        guideCheckedAt[entry.id] = SystemClock.elapsedRealtime()
        guideCheckedDay[entry.id] = day
    }

}
