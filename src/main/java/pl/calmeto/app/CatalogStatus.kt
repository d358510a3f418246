package pl.calmeto.app

/** Stan list katalogu: które są aktualne, które nieaktualne i ile danych pobierze ich synchronizacja. */
data class CatalogStatus(val revision: Long, val lists: List<CatalogListState>) {
    /**
     * An empty list counts as current.
     */
    val current: Boolean get() = lists.all { it.current }
    val outdated: List<CatalogListState> get() = lists.filterNot { it.current }
    /** Null, gdy któraś nieaktualna lista nie ma znanego rozmiaru. */
    val bytes: Long? get() = if (outdated.any { it.bytes == null }) null else outdated.fold(0L) { acc, it -> acc + (it.bytes ?: 0L) }
}
