package pl.calmeto.app

object TvCategoryPreview {
    const val limit = 12

    fun shown(entries: List<Entry>): List<Entry> = entries.take(limit)

    /**
     * Exactly 12 entries need no tile; 13 add one.
     */
    fun hasMore(size: Int): Boolean = size > limit

    // Klucz kafelka „+ Więcej”: niesie sekcję i kategorię.
    fun key(section: Section, category: String): String =
        "tv-more:${section.name}:${stableId(category)}"
}
