package pl.calmeto.app

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wykonuje [block] na [io] i łapie każdy [Throwable] poza anulowaniem: błąd jest logowany i zwracany w [CatalogOutcome] zamiast przerywać aplikację.
 */
suspend fun <T> loadCatalogSafely(
    what: String,
    io: CoroutineContext = Dispatchers.IO,
    block: () -> T,
): CatalogOutcome<T?> = try {
    CatalogOutcome(withContext(io) { block() }, null)
} catch (e: CancellationException) {
    // This comes before the Throwable catch, so cancellation stops the caller instead of becoming
    // a failed outcome.
    throw e
} catch (e: Throwable) {
    // The message is capped at 200 characters.
    CatalogLog.w("$what: ${e.javaClass.name} ${e.message.orEmpty().take(200)}", e)
    CatalogOutcome(null, e)
}
