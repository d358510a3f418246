/*
 * Estimates playback data on IO, then asks about metered playback or plays directly. version and
 * run discard stale results, and dataEstimateCall holds the in-flight call so it can be cancelled.
 */
package pl.calmeto.app

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun TvModel.prepareDataEstimate(
    version: Int,
    run: Int,
    entry: Entry,
    account: Source,
    checkAccount: Boolean,
) {
    try {
        val estimatedBytes = withContext(Dispatchers.IO) {
            val checking = coroutineContext
            PlaybackDataEstimate.bytes(entry) { call ->
                dataEstimateCall.set(call)
                // A call that starts after the coroutine is already cancelled is cancelled at
                // once.
                if (!checking.isActive) call.cancel()
            }
        }
        if (version != this.generation || run != dataEstimateRun) return
        checkingDataEstimate = false
        if (estimatedBytes != null && NetworkDataPolicy.isMetered(getApplication<Application>()))
            requestMeteredPlayback(entry, account, estimatedBytes, true)
        else play(entry, account, true, checkAccount, false)
    } finally {
        // Only the current run clears the flag and its call, so a stale run leaves a newer one
        // alone.
        if (run == dataEstimateRun) {
            checkingDataEstimate = false
            dataEstimateCall.getAndSet(null)?.cancel()
        }
    }
}
