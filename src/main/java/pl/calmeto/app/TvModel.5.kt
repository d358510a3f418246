package pl.calmeto.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TvModel(application: Application) : AndroidViewModel(application) {
    internal var generation = 0
    private var mediaVersionJob: Job? = null
    private var mediaVersionRun = 0

    fun selectMediaVersion(option: MediaVersionOption) {
        val request = mediaVersionRequest
        // Picks are ignored while loading, after the source has switched, or when the option did
        // not come from this request.
        if (request == null || request.loading || request.account.sourceKey != source?.sourceKey || option !in request.options) return
        closeMediaVersions()
        option.episodes?.let {
            episodes = it
            if (selected?.section == Section.SERIES && selected?.parentId.isNullOrBlank()) selected = option.series
        }
        play(option.entry, request.account, switchVersion = false, fromBeginning = request.fromBeginning)
    }

    private fun requestEpisodeVersions(base: Entry, account: Source, roots: List<Entry>, fromBeginning: Boolean) {
        closeMediaVersions()
        // Snapshots taken before launching, so the check after loading can tell whether this
        // request is still current.
        val identity = mediaVersionRun
        val source = generation
        // The loading placeholder has no options, so selectMediaVersion rejects every pick until
        // the result replaces it.
        mediaVersionRequest = MediaVersionRequest(base, emptyList(), account, true, fromBeginning = fromBeginning)
        mediaVersionJob = viewModelScope.launch {
            val versions = mutableListOf<MediaVersionOption>()
            var problem = false
            try {
                // The episode list already in memory is checked before a lookup on IO.
                val current = episodes.firstOrNull { it.entry.favouriteKey == base.favouriteKey }
                    ?: withContext(Dispatchers.IO) { findOriginalEpisode(account, roots, base) }
                if (current == null) problem = true else for (root in roots) {
                    try {
                        val loaded = withContext(Dispatchers.IO) { loadRootEpisodes(account, root) }
                        // Versions in other roots are matched by season and episode number.
                        val episode = loaded.second.firstOrNull { it.season == current.season && it.number == current.number }
                        if (episode != null) versions += MediaVersionOption(episode.entry, listOf(channelVersionLabel(root), root.languageEdition.label).filter { it.isNotBlank() }.joinToString(" · "), loaded.first, loaded.second)
                        else problem = true
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the general handler below does not count it
                        // as a failed root.
                        throw e
                    } catch (e: Exception) {
                        // A root that fails to load is reported as a partial result
                        problem = true
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown for the same reason, so a cancelled job never writes a result.
                throw e
            } catch (e: Exception) {
                problem = true
            }
            // Roots yielding the same key and URL collapse into one option.
            val lastVersions = versions.distinctBy { it.entry.favouriteKey to it.entry.url }
            // Drop the result if the catalog or the request changed meanwhile
            if (identity != mediaVersionRun || source != generation) return@launch
            mediaVersionRequest = MediaVersionRequest(base, lastVersions, account, message = if (versions.isEmpty()) "Nie udało się odczytać dostępnych wersji tego odcinka. Spróbuj ponownie." else if (problem) "Część wersji nie zawiera tego odcinka lub ich dane są chwilowo niedostępne." else "", fromBeginning = fromBeginning)
        }
    }

    private var variantInput: List<Entry>? = null
    private var variantIndex: ChannelVariants? = null
    /**
     * The index is rebuilt only when the live list is a different instance.
     */
    @Synchronized private fun variants(): ChannelVariants { val list = catalog[Section.LIVE].orEmpty(); if (list !== variantInput) { variantInput = list; variantIndex = ChannelVariants(list) }; return variantIndex!! }
    fun channelVariants(entry: Entry): List<Entry> = variants().options(entry)
    fun channelVersionTags(entry: Entry): String = variants().tags(entry)
    fun channelCanonicalKey(entry: Entry): String = variants().canonicalKey(entry.favouriteKey)
    fun playingVersions(entry: Entry): Int = when (entry.section) { Section.LIVE -> distinctVersions(channelVariants(entry)).size; Section.MOVIES -> distinctVersions(mediaOptions(entry).filter(::editionAllowed)).size; else -> 1 }
    fun choosePlayingVersion(entry: Entry) { if (entry.section == Section.LIVE) chooseChannelVersion(entry) else play(entry, switchVersion = true) }
    /**
     * Blank parts are dropped and duplicates merged: "HD" and "" give "HD", and two blanks give
     * "Zwykła".
     */
    fun versionLabel(entry: Entry): String = listOf(channelVersionLabel(entry), entry.languageEdition.label).filter { it.isNotBlank() }.distinct().joinToString(" · ").ifBlank { "Zwykła" }
}
