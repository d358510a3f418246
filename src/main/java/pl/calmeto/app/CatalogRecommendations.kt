/*
 * Builds the related titles for a catalog entry: an Index prepares the folded titles once, and
 * find splits the candidates into parts of a series and scored similar titles. rank then reorders
 * each list so unseen entries come first, followed by seen ones with the fewest plays and the
 * oldest at value, and cuts each list to SHOWN. The object-level find builds a fresh Index on
 * every call and ranks without viewing data.
 */
package pl.calmeto.app

import kotlin.math.abs

object CatalogRecommendations {
    const val SHOWN = 6
    private const val PARTS_POOL = 12
    private const val SIMILAR_POOL = 30
    /**
     * Matches a trailing space plus a one- or two-digit number, a roman numeral or an ordinal
     * word, so these suffixes drop out of a title's base.
     */
    private val numbers = Regex("(?: [0-9]{1,2}| (?:ii|iii|iv|v|vi|vii|viii|ix|x|pierwszy|drugi|trzeci|czwarty|piaty|szosty|first|second|third|fourth))$")
    private val ignored = setOf("film", "serial", "the", "a", "i", "w", "z", "of", "and", "na")

    private fun words(value: String) = TextSearch.fold(value).split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotBlank() }

    fun find(anchor: Entry, catalog: List<Entry>, includeOtherSections: Boolean = false): RelatedTitles =
        rank(Index(catalog).find(anchor, includeOtherSections)) { null }

    fun rank(pool: RelatedTitles, seen: (Entry) -> Seen?): RelatedTitles {
        // A loading pool is returned unchanged.
        if (pool.loading) return pool
        // Unseen rows keep their pool order. For example, A (3 plays), B (unseen) and C (1 play)
        // become B, C, A.
        fun order(rows: List<Entry>) = rows.map { it to seen(it) }.let { rated ->
            (rated.filter { it.second == null }.map { it.first } +
                rated.mapNotNull { (entry, data) -> data?.let { entry to it } }
                    .sortedWith(compareBy({ it.second.plays }, { it.second.at }))
                    .map { it.first }).take(SHOWN)
        }
        return RelatedTitles(order(pool.parts), order(pool.similar))
    }

    class Index(catalog: List<Entry>) {
        /**
         * Skips LIVE and child entries. Duplicates with the same section, folded name and year
         * keep only the first.
         */
        private val prepared = catalog.asSequence()
            .filter { it.section != Section.LIVE && it.parentId.isBlank() }
            .map(::row)
            .distinctBy { "${it.entry.section.name}|${it.name}|${it.entry.year}" }
            .toList()

        private data class Row(val entry: Entry, val name: String, val words: List<String>, val base: String, val baseWords: List<String>)

        private fun row(entry: Entry): Row {
            val name = TextSearch.fold(entry.displayTitle)
            // For example, "Title 2: Subtitle" gives the folded "Title" as its base.
            val base = name.substringBefore(':').replace(numbers, "").trim()
            return Row(entry, name, words(entry.displayTitle), base, words(base))
        }

        fun find(anchor: Entry, includeOtherSections: Boolean = false): RelatedTitles {
            val name = TextSearch.fold(anchor.displayTitle)
            val source = row(anchor)
            // Excludes the anchor by its key and any entry with the same folded title.
            val rows = prepared.filter {
                (it.entry.section == anchor.section || includeOtherSections) &&
                    it.entry.favouriteKey != anchor.favouriteKey && it.name != name
            }
            val catalogParts = rows.filter { candidate ->
                // Parts of a series are only matched between movies.
                if (anchor.section != Section.MOVIES || candidate.entry.section != Section.MOVIES) return@filter false
                // Matches an equal base that has a word of at least 4 letters not in ignored. It
                // also matches a shared leading word run with at least two such words of 3 or more
                // letters. Results are ordered by year, unparsable years last.
                source.base == candidate.base && source.baseWords.any { it.length >= 4 && it !in ignored } || source.baseWords.zip(candidate.baseWords).takeWhile { it.first == it.second }.count { it.first.length >= 3 && it.first !in ignored } >= 2
            }.map { it.entry }.sortedWith(compareBy({ it.year.toIntOrNull() ?: Int.MAX_VALUE }, { it.displayTitle })).take(PARTS_POOL)
            val keys = catalogParts.map { it.favouriteKey }.toSet()
            val tokens = source.words.filter { it.length >= 4 && it !in ignored }.toSet()
            val meaningfulCategory = anchor.category !in setOf("Pozostałe", "Filmy", "Seriale", "")
            val similar = rows.asSequence()
                .filter { it.entry.favouriteKey !in keys }
                .map { candidate ->
                    val entry = candidate.entry
                    val category = meaningfulCategory && entry.category == anchor.category
                    val overlap = candidate.words.count { it in tokens }
                    val anchorYear = anchor.year.toIntOrNull(); val entryYear = entry.year.toIntOrNull()
                    val yearDistance = anchorYear?.let { year -> entryYear?.let { abs(year - it) } }
                    // For example, entries 3 years apart score 7, and entries 10 or more years
                    // apart score 0.
                    val yearScore = yearDistance?.let { (10 - it).coerceAtLeast(0) } ?: 0
                    entry to (((if (category) 100 else 0) + overlap * 20 + yearScore))
                }
                .filter { it.second >= 20 }
                .sortedWith(compareByDescending<Pair<Entry, Int>> { it.second + if (it.first.section == anchor.section) 30 else 0 }.thenByDescending { it.first.rating ?: 0.0 }.thenBy { it.first.favouriteKey })
                .take(SIMILAR_POOL)
                .map { it.first }
                .toList()
            return RelatedTitles(catalogParts, similar)
        }
    }

    data class Seen(val plays: Int, val at: Long)
}
