package pl.calmeto.app

/** User-visible grouped recommendations: parts of the selected title and similar titles. */
data class RelatedTitles(
    val parts: List<Entry> = emptyList(),
    val similar: List<Entry> = emptyList(),
    val loading: Boolean = false,
) {
    /**
     * Ignores loading, so a result that is still loading with no entries counts as empty.
     */
    val isEmpty: Boolean get() = parts.isEmpty() && similar.isEmpty()
}
