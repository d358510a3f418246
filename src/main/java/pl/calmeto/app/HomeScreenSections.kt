package pl.calmeto.app

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Results follow Section.entries order. One failed load cancels the others and rethrows.
 */
suspend fun TvModel.prepareHomeScreenSections(current: Source): List<List<Entry>> = coroutineScope {
    // Load every section that is not in the catalog yet, concurrently.
    Section.entries
        .filterNot { catalog.containsKey(it) }
        .map { section ->
            async { loadSectionEntries(current, section) }
        }
        .awaitAll()
}
