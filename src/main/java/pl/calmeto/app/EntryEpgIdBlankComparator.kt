/*
 * Orders entries with a non-blank epgId before blank ones, since false sorts before true.
 */
package pl.calmeto.app

private class EntryEpgIdBlankComparator : Comparator<Entry> {
    override fun compare(a: Entry, b: Entry): Int =
        compareValues(a.epgId.isBlank(), b.epgId.isBlank())
}
