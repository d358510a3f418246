/*
 * Keeps the previous ordering and breaks its ties by putting entries in the recent entry's
 * category first.
 */
package pl.calmeto.app

class ThenByRecentCategoryComparator<T>(
    private val previous: Comparator<Entry>,
    private val recent: Entry?,
) : Comparator<Entry> {
    override fun compare(a: Entry, b: Entry): Int {
        val preliminary = previous.compare(a, b)
        // The arguments are swapped, so a match (true) sorts before a non-match; a null recent
        // leaves the tie at 0.
        return if (preliminary != 0) preliminary else compareValues(
            recent != null && b.category == recent.category,
            recent != null && a.category == recent.category,
        )
    }
}
