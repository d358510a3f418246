package pl.calmeto.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TvModel(application: Application) : AndroidViewModel(application) {
    private val relatedHistory = ArrayDeque<Entry>()
    private var detailJob: Job? = null
    private var accountCheckJob: Job? = null

    private var lineupIndex: ChannelVariants? = null
    private var lineupOrder: List<String>? = null
    private var lineupCustom: WatchList? = null
    private var lineupRows: List<Entry> = emptyList()

    fun detail(input: Entry, keepRelatedHistory: Boolean) {
        if (!keepRelatedHistory) relatedHistory.clear()
        // A series with a blank parentId is swapped for preferredSeries before anything is loaded
        // or cached.
        val entry = if (input.section == Section.SERIES && input.parentId.isBlank()) {
            preferredSeries(input)
        } else input
        if (entry.section == Section.LIVE) {
            detailJob?.cancel()
            selected = entry
            setEpisodes(emptyList())
            setDetailBusy(false)
            setDetailError("")
            viewModelScope.launch { ensureChannelGuide(entry) }
            // Live preview starts only in the tv interface on an unmetered network.
            if (settings.string("interface") == "tv" && !NetworkDataPolicy.isMetered(getApplication())) previewChannel(entry)
            return
        }
        detailJob?.cancel()
        selected = entry
        setEpisodes(emptyList())
        setDetailError("")
        val activeSource = source ?: return
        // Cached details finish the call at once and no request is started.
        repository.cachedDetails(activeSource, entry)?.let { (info, episodes) ->
            selected = info
            setEpisodes(episodes)
            setDetailBusy(false)
            return
        }
        val cachedDescription = descriptions()?.get(entry)
        if (cachedDescription != null) selected = Descriptions.apply(entry, cachedDescription)
        detailJob = viewModelScope.launch {
            // The spinner shows only when no cached description is already on screen.
            setDetailBusy(cachedDescription == null)
            try {
                if (entry.section == Section.MOVIES) {
                    val info = withContext(Dispatchers.IO) { repository.enrichment(activeSource, entry).mergeInto(entry) }
                    // A slower load may finish after the user moved on; its result is applied only
                    // if the same entry is still selected.
                    if (selected?.id == entry.id) selected = info
                } else {
                    val result = withContext(Dispatchers.IO) { repository.info(activeSource, entry) }
                    if (selected?.id == entry.id) {
                        selected = result.first
                        setEpisodes(result.second)
                    }
                }
            } catch (exception: CancellationException) {
                // Cancelling detailJob when another entry opens must not show the error message,
                // so cancellation is rethrown before the generic catch.
                throw exception
            } catch (_: Exception) {
                setDetailError("Nie udało się pobrać szczegółów. Spróbuj ponownie.")
            } finally {
                setDetailBusy(false)
            }
        }
    }

    fun closeDetail() {
        if (selected?.section == Section.LIVE && livePreview) stop()
        if (relatedHistory.isNotEmpty()) {
            val previous = relatedHistory.removeLast()
            // Closing a related entry reopens the previous one and keeps the rest of the history.
            return detail(previous, keepRelatedHistory = true)
        }
        cancelSubtitlePreference()
        cancelDataEstimate()
        closeMediaVersions()
        accountCheckJob?.cancel()
        setCheckingAccount(false)
        setAccountWarning(null)
        detailJob?.cancel()
        selected = null
        setEpisodes(emptyList())
        setDetailBusy(false)
        contentFocusEpoch += 1
    }

    fun toggle(entry: Entry) {
        if (entry.section == Section.LIVE) {
            source?.let { activeSource ->
                val channelVariants = channelVariants(entry)
                // If any variant of the channel is a favourite, all favourite variants are toggled
                // off; otherwise only the representative variant is added.
                val favouriteVariants = channelVariants.filter { favourites.contains(it.favouriteKey) }
                if (favouriteVariants.isNotEmpty()) {
                    favouriteVariants.forEach { favourites = vault.toggle(activeSource, it) }
                } else {
                    favourites = vault.toggle(activeSource, variants().representative(entry))
                }
            }
        } else {
            editLists(entry)
        }
    }

    fun editLists(entry: Entry) {
        setListForChannels(entry.section == Section.LIVE)
        setListEntry(entry)
        setListDialogOpen(true)
    }

    fun openChannelLists() {
        setListForChannels(true)
        setListEntry(null)
        setListDialogOpen(true)
    }

    fun selectChannelList(id: String?) {
        activeChannelListId = id
        source?.let { vault.saveActiveChannelList(it, id) }
        setGroup("")
        setQuery("")
        resetCatalogPosition()
    }

    /**
     * The four lineup cache fields are read and written together, so access is serialized.
     */
    @Synchronized
    fun channels(): List<Entry> {
        val activeList = watchLists.firstOrNull { it.id == activeChannelListId && it.channels }
        val variants = variants()
        // Reuse the cached lineup while its inputs are unchanged
        if (lineupIndex === variants && lineupOrder === channelOrder && lineupCustom == activeList) return lineupRows
        val rawOrder = activeList?.entries?.toList() ?: channelOrder
        // Keys are made canonical so saved order entries match the variant entries.
        val order = rawOrder.map(variants::canonicalKey)
        return ChannelLineup.apply(variants.entries, order, activeList != null).also {
            lineupRows = it
            lineupIndex = variants
            lineupOrder = channelOrder
            lineupCustom = activeList
        }
    }

    fun moveChannel(entry: Entry, position: Int) {
        val activeSource = source ?: return
        val activeList = watchLists.firstOrNull { it.id == activeChannelListId && it.channels }
        val keys = channels().map(Entry::favouriteKey)
        val order = ChannelLineup.move(keys, entry.favouriteKey, position)
        if (activeList != null) {
            // toSet keeps the moved order, since it yields an insertion-ordered set.
            watchLists = watchLists.map { if (it.id == activeList.id) it.copy(entries = order.toSet()) else it }
            vault.saveWatchLists(activeSource, watchLists)
        } else {
            channelOrder = order
            vault.saveChannelOrder(activeSource, order)
        }
        // After a manual move, the live sort is reset to default and frequent-first is turned off.
        settings.put("sort-LIVE", "default")
        setFrequentFirst(false)
    }

    fun resetChannelOrder() {
        source?.let {
            // Only the global order is cleared; custom channel lists keep their own order.
            channelOrder = emptyList()
            vault.saveChannelOrder(it, emptyList())
        }
    }

    fun closeLists() {
        setListDialogOpen(false)
        setListEntry(null)
    }

    fun openListFilter() {
        if (section == Section.LIVE) {
            onlyFavourites = !onlyFavourites
            resetCatalogPosition()
        } else {
            setListForChannels(false)
            setListEntry(null)
            setListDialogOpen(true)
        }
    }

}
