/*
 * Rechecks an entry only for transport error codes, and only when the recovery grants an attempt
 * for the source's key at the current clock time, doing that work on the io dispatcher.
 */
package pl.calmeto.app

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Rechecks an entry after a transport playback error, if the recovery allows another attempt. */
class PlaybackFailureRecheck(
    private val recovery: PlaybackCatalogRecovery,
    private val check: (Source, Entry) -> Boolean,
    private val clock: () -> Long = System::currentTimeMillis,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    suspend fun run(account: Source, entry: Entry, errorCode: Int): Boolean {
        if (!PlaybackCatalogRecovery.transport(errorCode)) return false
        return withContext(io) {
            // Because of the short-circuit, check is skipped when acquire refuses.
            recovery.acquire(account.sourceKey, errorCode, clock()) && check(account, entry)
        }
    }
}
