/*
 * Logs catalog warnings and detects out-of-memory failures anywhere in an exception's cause chain.
 */
package pl.calmeto.app

import android.util.Log

internal object CatalogLog {
    const val TAG = "JankesCatalog"

    fun w(message: String, error: Throwable? = null) {
        // A failure inside logging itself never reaches the caller.
        runCatching {
            Log.w(TAG, message, error)
        }
    }

    /**
     * This checks at most eight links of the cause chain, the error itself included.
     */
    fun memory(error: Throwable): Boolean =
        generateSequence(error) { it.cause }.take(8).any { it is OutOfMemoryError }
}
