package pl.calmeto.app

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TvModel(application: Application) : AndroidViewModel(application) {
    private var accountCheckJob: Job? = null
    private var accountNetworkApproval: String? = null
    private var accountRefreshTime = 0L
    private var connectJob: Job? = null
    private var catalogJob: Job? = null
    private var detailJob: Job? = null
    private var epgJob: Job? = null
    internal var generation = 0
    private var homeNavigationJob: Job? = null
    internal var homeSnapshot: Pair<String, HomeLibrary>? = null
    private var pendingTarget: String? = null
    private var screenNavigationVersion = 0
    private var tvCategoryReturnToFilter = false
    private val relatedHistory = ArrayDeque<Entry>()
    private var programmeScanDay = ""
    internal var xmlGuide: Map<String, List<Programme>> = emptyMap()
    internal var xmlGuideState = "missing"
    private val guideCheckedAt = mutableMapOf<String, Long>()
    private val guideCheckedDay = mutableMapOf<String, String>()

    /**
     * Signs in to [input], loads its catalogue and sets up the browse screen in the background.
     */
    fun connect(input: Source, persist: Boolean, restoring: Boolean) {
        tvCategoryPage = null
        tvCategoryReturnToFilter = false
        homeNavigationJob?.cancel()
        homeNavigationJob = null
        // Bumping this invalidates any Start navigation still waiting from the previous source.
        screenNavigationVersion += 1
        relatedHistory.clear()
        cancelSubtitlePreference()
        cancelDataEstimate()
        // A refused source changes no catalogue state; a restore already in progress is still
        // closed out so startup does not hang.
        if (!FrogAccess.permits(input, persist)) {
            message = "Ta wersja testowa korzysta z kont Orbita Plus. Wpisz login i hasło."
            if (restoringLibrary) restored()
            return
        }
        restoringLibrary = restoring
        if (!restoring) restoringSavedAccount = false
        accountStatusError = ""
        accountCheckedAt = 0L
        accountRefreshTime = 0L
        cancelCatalogLoads()
        channelVersionRequest = null
        closeMediaVersions()
        cancelProgrammeSearch()
        programmeScanDay = ""
        guideStates = emptyMap()
        accountCheckJob?.cancel()
        checkingAccount = false
        accountWarning = null
        accountUsage = null
        accountNetworkApproval = null
        connectJob?.cancel()
        catalogJob?.cancel()
        detailJob?.cancel()
        epgJob?.cancel()
        // Each call takes a new generation so that finish() and syncEpg from an older, cancelled
        // connect can tell they are stale and do nothing.
        generation += 1
        val version = generation
        // Runs only for the latest connect; a superseded one leaves busy and the restore hand-off
        // to its successor.
        fun finish() {
            if (version != generation) return
            busy = false
            restored()
            source?.let(::syncUpstreamsInBackground)
            syncCatalogIfDue()
            sendPlaybackProblemsSoon(15_000)
        }
        connectJob = viewModelScope.launch {
            busy = true
            message = ""
            try {
                val cleanServer =
                    if (input.type == SourceType.XTREAM) Repository.normaliseServer(input.address)
                    else input.address.trim()
                val clean = input.copy(address = cleanServer)
                val opened = SystemClock.elapsedRealtime()
                val fast = withContext(Dispatchers.IO) { loadCachedCatalog(clean, restoring) }
                val fetched = withContext(Dispatchers.IO) { loadCatalogResult(clean, fast) }
                val playlist = fetched.first
                accountUsage = fetched.second
                // An EPG address entered on the source wins; the playlist's address is used only
                // when that is blank.
                val withEpg =
                    clean.copy(
                        epgUrl = if (clean.epgUrl.isBlank()) playlist.epgUrl else clean.epgUrl
                    )
                // Xtream sources never take the XML guide path here, matching the EPG sync at the
                // end.
                xmlGuideState =
                    if (withEpg.type == SourceType.XTREAM || withEpg.epgUrl.isBlank()) "missing" else "loading"
                // A restored source is already saved, so it is not written again.
                if (persist && !restoring) {
                    withContext(Dispatchers.IO) { persistSource(withEpg) }
                }
                source = withEpg
                previousChannel = null
                // Freshly fetched live entries replace any cached LIVE section, while other cached
                // sections are kept.
                catalog = fast + (Section.LIVE to playlist.entries)
                section = Section.LIVE
                group = ""
                query = ""
                // The Start snapshot is reused only when it belongs to this same source.
                homeSnapshot = homeSnapshot?.takeIf { it.first == withEpg.sourceKey }
                homeSnapshot?.let { homeLibraryMemory.preset(withEpg, it.second) }
                selected = null
                playing = null
                screen = "browse"
                programmes = emptyList()
                xmlGuide = emptyMap()
                favourites = vault.favourites(withEpg)
                watchLists = vault.watchLists(withEpg)
                activeListId = null
                onlyFavourites = false
                closeLists()
                val savedChannelList = vault.activeChannelList(withEpg)
                // The saved channel list is dropped if it no longer exists as a channel list.
                activeChannelListId =
                    savedChannelList?.takeIf { id -> watchLists.any { it.channels && it.id == id } }
                channelOrder = vault.channelOrder(withEpg)
                channelOptions = null
                guideData = emptyMap()
                guideCheckedAt.clear()
                guideCheckedDay.clear()
                programmeScanDay = ""
                sourcesVersion += 1
                if (restoring) {
                    CatalogLog.w(
                        "Start: kanały i zapisany Start gotowe w " +
                            "${SystemClock.elapsedRealtime() - opened} ms"
                    )
                }
                // A pending target overrides the configured start screen.
                if (persist && pendingTarget == null) {
                    when (settings.string("start", "home")) {
                        "movies" -> tab(Section.MOVIES)
                        "series" -> tab(Section.SERIES)
                        "last" -> Unit
                        "home" ->
                            // Some sections are still missing: show Start now and load the rest in the background.
                            if (
                                restoring &&
                                    withEpg.type == SourceType.XTREAM &&
                                    Section.entries.any { it !in catalog }
                            ) {
                                homeEpoch += 1
                                screen = "home"
                                loadLibraryInBackground(withEpg)
                            } else {
                                val navigationVersion = screenNavigationVersion
                                prepareHomeScreen()
                                // Only switch to Start if nothing else navigated meanwhile.
                                if (navigationVersion == screenNavigationVersion) {
                                    homeEpoch += 1
                                    screen = "home"
                                }
                            }
                    }
                }
                pendingTarget?.let {
                    // Cleared before opening so a failure inside openTarget cannot reopen it on
                    // the next connect.
                    pendingTarget = null
                    openTarget(it)
                }
                if (withEpg.type != SourceType.XTREAM && withEpg.epgUrl.isNotBlank()) {
                    // Launched inside connectJob, so cancelling the connect also stops this guide
                    // load.
                    launch { syncEpg(version, withEpg) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                CatalogLog.w("Wczytanie katalogu: ${error.javaClass.name}", error)
                message =
                    if (CatalogLog.memory(error)) {
                        "Za mało pamięci na wczytanie katalogu. Zamknij inne aplikacje i spróbuj ponownie."
                    } else {
                        "Nie udało się zalogować. Sprawdź login, hasło i połączenie z internetem."
                    }
            } finally {
                // Runs on success and on failure, so busy is always cleared for the current
                // generation.
                finish()
            }
        }
    }

}
