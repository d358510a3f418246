/*
 * Orders pairs by second value descending, e.g. seconds 5 and 9 put 9 first.
 */
package pl.calmeto.app

class SecondDescendingComparator2<T> : Comparator<Pair<*, Long>> {
    override fun compare(a: Pair<*, Long>, b: Pair<*, Long>) = compareValues(b.second, a.second)
}
