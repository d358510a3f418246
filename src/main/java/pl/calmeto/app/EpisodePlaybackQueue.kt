/*
 * Finds a series entry's neighbouring episodes among those sharing its parent, ordered by season
 * then number; a non-series entry, a blank parent id or an entry not found yields the empty
 * default.
 */
package pl.calmeto.app

data class EpisodePlaybackQueue(
    val known: Boolean = false,
    val following: Entry? = null,
    val previous: Entry? = null
) {
    companion object {
        fun resolve(entry: Entry, episodes: List<Episode>): EpisodePlaybackQueue = if (
            entry.section != Section.SERIES || entry.parentId.isBlank()
        ) EpisodePlaybackQueue() else {
            val season = episodes
                .filter { it.entry.parentId == entry.parentId }
                .sortedWith(compareBy(Episode::season, Episode::number))
            // The first match by favouriteKey wins; at index 0 of three episodes, previous is null
            // and following is the second episode.
            val index = season.indexOfFirst { it.entry.favouriteKey == entry.favouriteKey }
            if (index < 0) EpisodePlaybackQueue() else EpisodePlaybackQueue(
                known = true,
                following = season.getOrNull(index + 1)?.entry,
                previous = season.getOrNull(index - 1)?.entry
            )
        }
    }
}
