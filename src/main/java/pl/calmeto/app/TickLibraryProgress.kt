/*
 * Every 250 ms sets libraryProgress to loaded rows over total, capped at 0.99, until cancelled;
 * 300 of 400 gives 0.75.
 */
package pl.calmeto.app

import kotlinx.coroutines.delay

internal suspend fun TvModel.tickLibraryProgress(total: Int) {
    while (true) {
        delay(250)
        if (total > 0) libraryProgress = (repository.loadedCatalogRows().toFloat() / total).coerceIn(0f, 0.99f)
    }
}
