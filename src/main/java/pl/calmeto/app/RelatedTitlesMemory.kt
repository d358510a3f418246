/*
 * Caches related-title results per anchor for one catalogue snapshot, identified by account and
 * the exact movie and series list instances. find replaces a mismatched snapshot and discards its
 * results, while peek only reads.
 */
package pl.calmeto.app

/** Caches grouped related titles for the current account/catalogue, keeping at most
 * [capacity] results in access order. */
class RelatedTitlesMemory(
    private val capacity: Int = 24,
) {
    private data class Key(
        val id: String,
        val title: String,
        val year: String,
        val category: String,
    )

    private inner class Snapshot(
        val account: String?,
        val movies: List<Entry>,
        val series: List<Entry>,
    ) {
        val index by lazy { CatalogRecommendations.Index(movies + series) }
        /**
         * Access order makes each read refresh an entry, and a put that pushes size past capacity
         * drops the least recently used one; for example, the 25th key at capacity 24 evicts the
         * oldest.
         */
        val values = object : LinkedHashMap<Key, RelatedTitles>(24, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Key, RelatedTitles>): Boolean =
                size > capacity
        }

        /**
         * Lists are compared by identity, so a new list with equal contents still counts as a
         * different catalogue.
         */
        fun matches(account: String?, movies: List<Entry>, series: List<Entry>): Boolean =
            this.account == account && this.movies === movies && this.series === series
    }

    private var snapshot: Snapshot? = null

    private fun key(anchor: Entry) = Key(anchor.favouriteKey, anchor.displayTitle, anchor.year, anchor.category)

    fun peek(sourceKey: String?, anchor: Entry, movies: List<Entry>, series: List<Entry>): RelatedTitles? {
        val current = synchronized(this) { snapshot?.takeIf { it.matches(sourceKey, movies, series) } } ?: return null
        return synchronized(current.values) { current.values[key(anchor)] }
    }

    fun find(sourceKey: String?, anchor: Entry, movieRows: List<Entry>, seriesRows: List<Entry>): RelatedTitles {
        val current = synchronized(this) {
            snapshot?.takeIf { it.matches(sourceKey, movieRows, seriesRows) }
                ?: Snapshot(sourceKey, movieRows, seriesRows).also { snapshot = it }
        }
        val key = key(anchor)
        synchronized(current.values) { current.values[key]?.let { return it } }
        // Computed outside the map lock so other lookups are not blocked; if another thread stored
        // this key meanwhile, getOrPut returns that value instead.
        val result = current.index.find(anchor, true)
        return synchronized(current.values) { current.values.getOrPut(key) { result } }
    }
}
