/*
 * For XTREAM sources, loads the catalog sections not yet in model.catalog, then prepares the home
 * screen. When visible, a ticker coroutine updates the progress until the work ends; otherwise the
 * start waits 1.5 s. The version is compared with model.generation, so a superseded load neither
 * saves its row count nor resets the shared loading state.
 */
package pl.calmeto.app

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.loadLibraryInBackground(
    model: TvModel,
    visible: Boolean,
    account: Source,
    version: Int,
    total: Int
) {
    val ticker = if (visible) launch { model.tickLibraryProgress(total) } else null
    try {
        if (!visible) delay(1500)
        val started = SystemClock.elapsedRealtime()
        if (account.type == SourceType.XTREAM) {
            runCatching {
                Section.entries.filterNot(model.catalog::containsKey).forEach { model.sectionEntries(account, it, true) }
            }.onFailure { if (it is CancellationException) throw it }
        }
        model.prepareHomeScreen()
        CatalogLog.w("Start: biblioteka wczytana w tle w ${SystemClock.elapsedRealtime() - started} ms")
        if (version == model.generation && model.source == account) {
            model.settings.put("library-rows-${account.sourceKey}", model.catalog.values.sumOf { it.size }.toString())
        }
    } finally {
        ticker?.cancel()
        if (version == model.generation) {
            model.libraryProgress = null
            model.libraryLoading = false
            model.homeSnapshot = null
        }
    }
}
