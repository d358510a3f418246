/*
 * Turns a server error code into a Polish user message, with a generic one for any other code, and
 * keeps the status and the code.
 */
package pl.calmeto.app

internal class ManagedApiFailure(val status: Int, val code: String) : IllegalStateException(
    when (code) {
        "authentication_failed" -> "Sesja wygasła. Sprawdź hasło do konta."
        "feature_disabled" -> "Ta funkcja jest obecnie niedostępna na serwerze."
        "reset_required" -> "Katalog wymaga pełnej synchronizacji."
        else -> "Serwer nie mógł wykonać operacji. Spróbuj ponownie."
    }
)
