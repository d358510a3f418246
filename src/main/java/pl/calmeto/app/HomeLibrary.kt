/*
 * Holds the sections of one home library: single latest and completed entries, several entry
 * lists, a recent-series flag and related titles.
 */
package pl.calmeto.app

data class HomeLibrary(
    val latest: Entry? = null,
    val continuing: List<Entry> = emptyList(),
    val series: List<Entry> = emptyList(),
    val hasRecentSeries: Boolean = false,
    val frequentChannels: List<Entry> = emptyList(),
    val completed: Entry? = null,
    val suggestions: List<Entry> = emptyList(),
    val related: RelatedTitles = RelatedTitles()
)
