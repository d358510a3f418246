/*
 * Pairs an entry with a display label and optional series episodes.
 */
package pl.calmeto.app

data class MediaVersionOption(
    val entry: Entry,
    val label: String,
    val series: Entry? = null,
    val episodes: List<Episode>? = null,
)
