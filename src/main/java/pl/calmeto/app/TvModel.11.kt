package pl.calmeto.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TvModel(application: Application, val settings: AppSettings) : AndroidViewModel(application) {
    private var catalogJob: Job? = null
    private var catalogSyncJob: Job? = null
    // Results of jobs started for an older generation are ignored.
    internal var generation = 0
    private val relatedHistory = ArrayDeque<Entry>()
    private fun checkCatalog(account: Source, askAgain: Boolean) {
        // A check already in progress is kept, not restarted.
        if (catalogSyncJob?.isActive == true) return
        val version = generation
        catalogSyncJob = viewModelScope.launch {
            checkingCatalog = true
            // The finally block clears the flag even when the check fails or is cancelled.
            val scanned = try { loadCatalogSafely("Sprawdzenie znacznika listy") { repository.catalogStatus(account) } } finally { checkingCatalog = false }
            // The result is dropped if loading failed, the generation changed, or the source was
            // switched meanwhile.
            if (scanned.error != null || version != generation || source != account) return@launch
            val status = scanned.value
            catalogStatus = status
            // A null status counts as up to date.
            if (status == null || status.current) markCatalogSynced(account)
            // Only ask again for a revision the user has not declined yet.
            else if (askAgain || settings.string("catalog-declined-" + account.sourceKey) != status.revision.toString()) catalogUpdate = status
        }
    }
    fun acceptCatalogUpdate() {
        catalogUpdate = null
        refreshSource()
    }
    fun declineCatalogUpdate() {
        val status = catalogUpdate ?: return
        // The declined revision is stored per source, keyed by sourceKey.
        source?.let { settings.put("catalog-declined-" + it.sourceKey, status.revision.toString()) }
        catalogUpdate = null
    }
    fun loadCatalog(next: Section) {
        val current = source ?: return
        if (current.type != SourceType.XTREAM || catalog.containsKey(next)) return
        // Loading a section cancels any earlier section load or search load, since both share
        // catalogJob.
        catalogJob?.cancel()
        val version = generation
        catalogJob = viewModelScope.launch {
            setBusy(true)
            setMessage("")
            try {
                val entries = sectionEntries(current, next)
                if (version == generation) {
                    setCatalog(catalog + (next to entries))
                }
            } catch (error: CancellationException) {
                if (version == generation) setBusy(false)
                throw error
            } catch (error: Throwable) {
                CatalogLog.w("Wczytanie sekcji ${next.name}: ${error.javaClass.name}", error)
                setMessage(if (CatalogLog.memory(error)) "Za mało pamięci na wczytanie katalogu. Zamknij inne aplikacje i spróbuj ponownie." else "Nie udało się pobrać katalogu. Spróbuj ponownie.")
            }
            if (version == generation) setBusy(false)
        }
    }
    fun search(text: String) {
        setQuery(text)
        setScreen("search")
        setGroup("")
        val current = source ?: return
        if (current.type != SourceType.XTREAM) return
        catalogJob?.cancel()
        val version = generation
        catalogJob = viewModelScope.launch {
            setBusy(true)
            try {
                // Each missing section is stored as soon as it loads, so sections fetched before a
                // failure stay in the catalog.
                Section.entries.filterNot { catalog.containsKey(it) }.forEach { section ->
                    val entries = sectionEntries(current, section)
                    if (version == generation) setCatalog(catalog + (section to entries))
                }
            } catch (error: CancellationException) {
                if (version == generation) setBusy(false)
                throw error
            } catch (error: Throwable) {
                CatalogLog.w("Wczytanie katalogów do wyszukiwania: ${error.javaClass.name}", error)
                setMessage(if (CatalogLog.memory(error)) "Za mało pamięci na wczytanie katalogu. Zamknij inne aplikacje i spróbuj ponownie." else "Część katalogów nie została pobrana. Wyniki wyszukiwania mogą być niepełne.")
            }
            if (version == generation) setBusy(false)
        }
    }
    fun openRelated(entry: Entry) {
        selected?.let {
            relatedHistory.addLast(it)
            // The history holds at most 8 entries, and the oldest is dropped first.
            if (relatedHistory.size > 8) relatedHistory.removeFirst()
        }
        detail(entry, true)
    }
}
