package pl.calmeto.app

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.collections.asSequence
import kotlin.sequences.asIterable
import kotlin.sequences.flatten
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val syncedAtPrefix: String = "catalog-synced-"

class TvModel(application: Application) : AndroidViewModel(application) {
    private val settings: AppSettings = Bootstrap.settings
    var refreshVersion: Int by mutableIntStateOf(0)
        private set
    var generation: Int = 0
        private set
    private var refreshJob: Job? = null
    private lateinit var playbackFailureRecheck: PlaybackFailureRecheck
    private lateinit var catalogSchedule: CatalogSyncSchedule
    private var catalogSyncJob: Job? = null
    private var catalogCheckedThisRun: Boolean = false
    private var tvCategoryReturnToFilter: Boolean = false
    private var tvToolbarReturn: String? = null

    fun importFile(uri: Uri, epgUrl: String, name: String = "") {
        viewModelScope.launch {
            busy = true
            message = ""
            try {
                val imported =
                    withContext(Dispatchers.IO) {
                        readM3uList(uri, name)
                    }
                connect(
                    Source(
                        type = SourceType.M3U_FILE,
                        label = imported.first,
                        epgUrl = epgUrl,
                        catalog = imported.second,
                    ),
                )
            } catch (error: CancellationException) {
                // Cancellation must propagate, or the catch below would report a cancelled scope
                // as an unreadable M3U list.
                throw error
            } catch (_: Exception) {
                busy = false
                message = "Nie udało się odczytać listy M3U. Wybierz plik do 32 MB zawierający kanały HTTP/HTTPS."
            }
        }
    }

    fun tab(next: Section) {
        tvCategoryPage = null
        tvCategoryReturnToFilter = false
        tvToolbarReturn = null
        section = next
        screen = "browse"
        clearCatalogFilters()
        query = ""
        loadCatalog(next)
    }

    fun onPlaybackSourceFailure(
        entry: Entry,
        errorCode: Int,
    ) {
        val account = playbackAccount ?: source ?: return
        // Only owned accounts with a transport-level error code trigger a catalog recheck.
        if (!FrogAccess.owns(account) || !PlaybackCatalogRecovery.transport(errorCode)) {
            return
        }
        val version = generation
        viewModelScope.launch {
            val confirmed = playbackFailureRecheck.run(account, entry, errorCode)
            // The recheck is suspending. Its result only counts if the same account is still
            // selected and generation has not moved since the failure.
            if (!confirmed || source != account || version != generation) {
                return@launch
            }
            checkCatalog(account, true)
        }
    }

    fun refreshSource() {
        val account = source ?: return
        // Only one refresh runs at a time. A repeated call while it is active is ignored.
        if (refreshJob?.isActive == true) return
        val version = generation
        val previous = catalog
        refreshJob =
            viewModelScope.launch {
                busy = true
                message = ""
                try {
                    val outcome =
                        loadCatalogSafely("Odświeżenie katalogu") {
                            val refreshed = repository.refreshCatalog(account, previous)
                            vault.warmHistory(account, refreshed.values.asSequence().flatten().asIterable())
                            refreshed
                        }
                    val refreshed = outcome.value
                    // The result is dropped if the source changed or generation moved while
                    // refreshing. The previous catalog then stays shown with no message.
                    if (version == generation && source == account) {
                        if (refreshed != null) {
                            catalog = refreshed
                            refreshVersion += 1
                            markCatalogSynced(account)
                            catalogStatus =
                                CatalogStatus(
                                    catalogStatus?.revision ?: 0L,
                                    Section.entries.map { section ->
                                        CatalogListState(section, refreshed[section]?.size ?: -1, 0, 0L)
                                    },
                                )
                        } else {
                            message = outcome.message("Nie udało się odświeżyć katalogu. Poprzednia lista pozostaje dostępna. Spróbuj ponownie.")
                        }
                    }
                } finally {
                    // A newer load that bumped generation owns the busy flag now, so only the load
                    // that is still current clears it.
                    if (version == generation) busy = false
                }
            }
    }

    fun catalogSyncedAt(account: Source? = source): Long {
        if (account == null) {
            return 0L
        }
        // A missing or non-numeric stored value reads as 0, meaning never synced.
        return settings.string(syncedAtPrefix + account.sourceKey).toLongOrNull() ?: 0L
    }

    private fun markCatalogSynced(account: Source) {
        catalogSchedule.reset()
        settings.put(syncedAtPrefix + account.sourceKey, System.currentTimeMillis().toString())
    }

    var catalogUpdate: CatalogStatus? by mutableStateOf(null)
        private set
    var catalogStatus: CatalogStatus? by mutableStateOf(null)
        private set
    var checkingCatalog: Boolean by mutableStateOf(false)
        private set

    fun checkCatalogNow() {
        val account = source ?: return
        if (account.type != SourceType.XTREAM || !FrogAccess.owns(account)) return
        checkCatalog(account, true)
    }

    fun syncCatalogIfDue() {
        val account = source ?: return
        // No scheduled check starts while a restore, load, refresh or earlier sync is in progress.
        if (account.type != SourceType.XTREAM || !FrogAccess.owns(account) ||
            restoringLibrary || busy || refreshJob?.isActive == true || catalogSyncJob?.isActive == true
        ) {
            return
        }
        val now = System.currentTimeMillis()
        // The first check of a run is not held back by the schedule.
        if (catalogCheckedThisRun && !catalogSchedule.due(now, catalogSyncedAt(account))) return
        // An offline check returns before catalogCheckedThisRun is set, so the unscheduled first
        // check is retried once the device is online.
        if (!NetworkDataPolicy.isOnline(getApplication<Application>())) return
        // The flag is set before the check starts, so every later call in this run waits for the
        // schedule.
        catalogCheckedThisRun = true
        catalogSchedule.started(now)
        checkCatalog(account, false)
    }

}
