/*
 * Pairs a result value with an optional error, and substitutes a low-memory user message for the
 * caller's fallback when that error traces back to OutOfMemoryError.
 */
package pl.calmeto.app

class CatalogOutcome<T>(val value: T, val error: Throwable?) {
    val memory: Boolean get() = error != null && CatalogLog.memory(error)

    fun message(fallback: String): String =
        if (memory)
            "Za mało pamięci na pełne odświeżenie katalogu. Poprzednia lista pozostaje dostępna. Zamknij inne aplikacje i spróbuj ponownie."
        else fallback
}
