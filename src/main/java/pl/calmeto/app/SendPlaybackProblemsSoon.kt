/*
 * Waits the given delay, then asks the managed API for the account's capabilities. It sends
 * playback problem logs only when the diagnostics_v1 flag is set. Other errors are logged by class
 * name and dropped.
 */
package pl.calmeto.app

import android.app.Application
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun sendPlaybackProblemsSoon(
    delayMillis: Long,
    model: TvModel,
    account: Source,
) {
    delay(delayMillis)
    val context = model.getApplication<Application>()
    try {
        val capabilities = context.jankesApplication.managedApi.capabilities(account)
        if (capabilities.optBoolean("diagnostics_v1")) {
            PlaybackProblems(context).send(account, context.jankesApplication.managedApi)
        }
    } catch (error: Throwable) {
        // Cancellation is rethrown so the catch-all does not swallow coroutine cancellation during
        // the delay or the network calls.
        if (error is CancellationException) throw error
        CatalogLog.w("Logi problemów nie wysłane: ${error.javaClass.simpleName}")
    }
}
