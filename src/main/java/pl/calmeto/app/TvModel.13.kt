package pl.calmeto.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.EnumMap
import java.util.UUID

class TvModel(application: Application) : AndroidViewModel(application) {

    /** Shuffled catalog rows cached per section. */
    private val shuffledCatalogs = EnumMap<Section, ShuffledCatalog>(Section::class.java)

    private lateinit var settings: AppSettings
    private lateinit var vault: Vault

    fun isInSelectedList(entry: Entry): Boolean {
        if (entry.section == Section.LIVE) {
            return channelVariants(entry).any { favourites.contains(it.favouriteKey) }
        }
        return mediaOptions(entry).any { option ->
            if (activeListId != null) {
                // An activeListId that matches no list counts as not selected.
                watchLists.firstOrNull { it.id == activeListId }?.entries?.contains(option.favouriteKey) == true
            } else {
                favourites.contains(option.favouriteKey)
            }
        }
    }

    fun isInWatchList(list: WatchList, entry: Entry): Boolean {
        val keys = if (entry.section == Section.LIVE) channelVariants(entry) else mediaOptions(entry)
        return keys.any { list.entries.contains(it.favouriteKey) }
    }

    fun createWatchList(input: String, entry: Entry?): String? {
        val current = source ?: return "Najpierw wybierz konto lub listę M3U."
        val cleanName = input.trim()
        if (cleanName.isBlank()) return "Wpisz nazwę listy."
        // A list is a channel list when the entry is live or listForChannels is set. Names must be
        // unique only within the same kind, ignoring case.
        val channels = entry?.section == Section.LIVE || listForChannels
        if (watchLists.any { it.channels == channels && it.name.equals(cleanName, ignoreCase = true) }) {
            return "Lista o tej nazwie już istnieje."
        }
        val list = WatchList(
            UUID.randomUUID().toString(),
            cleanName,
            entry?.let { setOf(it.favouriteKey) } ?: emptySet(),
            channels,
        )
        watchLists = watchLists + list
        vault.saveWatchLists(current, watchLists)
        // Favourites are re-read from the vault after saving so they reflect the stored lists.
        favourites = vault.favourites(current)
        // Only a list created without an entry becomes the active selection.
        if (entry == null) {
            if (channels) selectChannelList(list.id) else {
                activeListId = list.id
                onlyFavourites = true
            }
        }
        closeLists()
        return null
    }

    fun setListMembership(id: String, entry: Entry, included: Boolean) {
        val current = source ?: return
        val keys = if (entry.section == Section.LIVE) channelVariants(entry) else mediaOptions(entry)
        val variantKeys = keys.map { it.favouriteKey }.toSet()
        watchLists = watchLists.map { list ->
            if (list.id != id) list else {
                list.copy(
                    entries = if (included) list.entries + entry.favouriteKey else list.entries - variantKeys,
                )
            }
        }
        vault.saveWatchLists(current, watchLists)
        favourites = vault.favourites(current)
    }

    fun recordWatch(entry: Entry, seconds: Long) {
        if (!settings.bool("history")) return
        val current = source ?: return
        vault.recordWatch(current, entry, seconds)
        statsVersion++
    }

    /** Counted plays, summed over all mirror variants of the film. */
    fun playCount(entry: Entry): Int {
        // The bare read of statsVersion ties this result to it, and every write path here bumps
        // it. Removing the read drops that dependency.
        statsVersion
        val current = source ?: return 0
        return mediaOptions(entry).sumOf { vault.cycle(current, it).count }
    }

    fun saveCycle(account: Source, entry: Entry, cycle: WatchCycle) {
        if (settings.bool("resume")) {
            val duration = vault.duration(account, entry)
            // Without a known duration, played time is not saved.
            if (duration > 0L) {
                // Played time is the sum of range lengths, so ranges (0,30) and (60,90) give 60.
                val played = cycle.ranges.sumOf { it.second - it.first }
                vault.saveResumePlayed(account, entry, played)
            }
        }
        if (settings.bool("history")) vault.saveCycle(account, entry, cycle)
        // The title is marked finished once, and only if the cycle counted and resume or history
        // is on.
        if (cycle.counted &&
            (settings.bool("resume") || settings.bool("history")) &&
            !vault.playbackFinished(account, entry)
        ) {
            vault.finishPlayback(account, entry)
        }
        statsVersion++
    }

    /** Own watch signals for recommendations, summed over mirror variants. */
    fun relatedSeen(entry: Entry): CatalogRecommendations.Seen? {
        val current = source ?: return null
        if (entry.section == Section.SERIES) {
            val openedAt = seriesLastPlayed(entry)
            if (openedAt <= 0) return null
            val total = mediaOptions(entry).sumOf { vault.cycle(current, it).count }
            // A series that was opened but never counted still reports one play.
            return CatalogRecommendations.Seen(total.coerceAtLeast(1), openedAt)
        }
        val plays = mediaOptions(entry).sumOf { vault.cycle(current, it).count }
        val viewedAt = lastSeen(entry)
        return if (plays > 0 || viewedAt > 0L) {
            // A title that was viewed but never counted reports one play so it still ranks as
            // seen.
            CatalogRecommendations.Seen(plays.coerceAtLeast(1), viewedAt)
        } else {
            null
        }
    }

    /** Ranks a title's related pool by own watch signals. */
    fun rankRelated(pool: RelatedTitles): RelatedTitles {
        statsVersion
        return CatalogRecommendations.rank(pool, ::relatedSeen)
    }

    fun clearHistory() {
        vault.clearHistory()
        statsVersion++
    }

    /** Seconds watched for this title — summed over mirror variants, so a film played through two sources shows the full count. */
    fun watched(entry: Entry): Long {
        val current = source ?: return 0L
        return if (entry.section == Section.LIVE) {
            channelVariants(entry).sumOf { vault.watchSeconds(current, it) }
        } else {
            mediaOptions(entry).sumOf { vault.watchSeconds(current, it) }
        }
    }

    /** Saved position for this title, or 0 when resume is off or the title is finished. */
    fun resume(entry: Entry): Long {
        statsVersion
        if (!settings.bool("resume")) return 0L
        val current = source ?: return 0L
        // Movies read their state from the preferred mirror, not the card entry itself.
        val target = if (entry.section == Section.MOVIES) preferredMovie(entry) else entry
        if (playbackCompleted(current, target)) return 0L
        return ResumePolicy.position(
            vault.position(current, target),
            vault.duration(current, target),
            vault.resumePlayed(current, target),
        )
    }

    /**
     * Any one signal is enough: an explicit finish, a counted cycle, or a position at the credits.
     */
    private fun playbackCompleted(source: Source, entry: Entry): Boolean =
        vault.playbackFinished(source, entry) ||
            vault.cycle(source, entry).counted ||
            ResumePolicy.atCredits(
                vault.position(source, entry),
                vault.duration(source, entry),
            )

    /** True when playback of the title has been completed. */
    fun finished(entry: Entry): Boolean {
        statsVersion
        val current = source ?: return false
        val target = if (entry.section == Section.MOVIES) preferredMovie(entry) else entry
        return playbackCompleted(current, target)
    }

    fun finishPlayback(account: Source, entry: Entry) {
        if (settings.bool("resume") || settings.bool("history")) {
            vault.finishPlayback(account, entry)
        }
        statsVersion++
    }

    /** Stored duration for the title, or the entry's own duration when no source is selected. */
    fun duration(entry: Entry): Long {
        // With no source there is no stored value, so the entry's own duration is used.
        val current = source ?: return entry.durationMs
        val target = if (entry.section == Section.MOVIES) preferredMovie(entry) else entry
        return vault.duration(current, target)
    }

    /** Sorts the catalog by the selected mode; shuffled results are cached per section. */
    fun sortCatalog(entries: List<Entry>): List<Entry> {
        val mode = catalogSortMode()
        // Changing either discoverySeed or shuffleEpoch reshuffles the catalog.
        val seed = discoverySeed + shuffleEpoch
        return if (mode == "shuffle") {
            val cached = shuffledCatalogs[section]
            // The cache hits only for the same list instance (===) and the same seed. An equal but
            // newly built list is shuffled again.
            if (cached?.input === entries && cached.seed == seed) {
                cached.rows
            } else {
                val shuffled = CatalogSort.apply(entries, mode, seed)
                shuffledCatalogs[section] = ShuffledCatalog(entries, seed, shuffled)
                shuffled
            }
        } else {
            // Non-shuffle modes get a last-seen lookup, and series cards use their combined series
            // activity.
            CatalogSort.apply(entries, mode, seed) {
                if (it.section == Section.SERIES) seriesLastSeen(it) else lastSeen(it)
            }
        }
    }

    /** Most recent activity for a series card, over its variants and the last played episode. */
    fun seriesLastSeen(entry: Entry): Long {
        statsVersion
        val current = source ?: return 0L
        val last = vault.lastSession()
        return mediaOptions(entry).maxOfOrNull { option ->
            val openedAt = vault.lastSeen(current, option)
            val playedAt = vault.seriesOpened(current, option)
            // The last session counts only if it is from this source and is an episode whose
            // parent is this variant.
            val directChildAt = last
                ?.takeIf { it.sourceKey == current.sourceKey && it.entry.section == Section.SERIES && it.entry.parentId == option.id }
                ?.seenAt
                ?: 0L
            maxOf(openedAt, playedAt, directChildAt)
        } ?: 0L
    }

    fun seriesLastPlayed(entry: Entry): Long {
        val current = source ?: return 0L
        return mediaOptions(entry).maxOfOrNull { vault.seriesSession(current, it)?.seenAt ?: 0L } ?: 0L
    }

    /** True when the title has a saved position to continue from; for a series root, via its last played episode. */
    fun canContinue(entry: Entry): Boolean {
        if (!settings.bool("resume")) return false
        return when (entry.section) {
            Section.MOVIES -> resume(entry) > 0
            Section.LIVE -> false
            Section.SERIES -> {
                // A non-blank parentId marks an episode, which resumes directly.
                if (entry.parentId.isNotBlank()) {
                    resume(entry) > 0
                } else {
                    val current = source ?: return false
                    mediaOptions(entry).any { option ->
                        vault.seriesSession(current, option)?.entry?.let(::resume)?.let { it > 0L } == true
                    }
                }
            }
        }
    }
}
