/*
 * Orders entries by their count in seen, highest first; missing ids count as 0.
 */
package pl.calmeto.app

class SeenDescendingComparator<T>(
    private val seen: Map<String, Long>,
) : Comparator<Entry> {
    override fun compare(a: Entry, b: Entry) = compareValues(seen[b.id] ?: 0L, seen[a.id] ?: 0L)
}
