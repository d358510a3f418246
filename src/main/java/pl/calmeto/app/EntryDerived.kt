package pl.calmeto.app

/**
 * Dane [Entry] wyliczane z istniejących pól, przekazywane do konstruktora [Entry]
 * przez wątkowe [next].
 */
class EntryDerived(
    val displayTitle: String,
    val category: String,
    val categories: List<String>,
    val searchText: String,
    val languageEdition: SourceEditionInfo,
) {
    companion object {
        /**
         * While set, every Entry built on this thread takes these values.
         */
        internal val next = ThreadLocal<EntryDerived>()
    }
}
