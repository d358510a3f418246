/*
 * Holds the Polish user-facing messages for running out of memory during a catalog refresh or
 * load.
 */
package pl.calmeto.app

object CatalogFailure {
    const val MEMORY =
        "Za mało pamięci na pełne odświeżenie katalogu. Poprzednia lista pozostaje dostępna. " +
            "Zamknij inne aplikacje i spróbuj ponownie."
    const val LOAD_MEMORY =
        "Za mało pamięci na wczytanie katalogu. Zamknij inne aplikacje i spróbuj ponownie."
}
