/*
 * Syncs upstream access on the IO dispatcher, then stores the snapshot on the model only if it is
 * non-null and the same account is still current. An expired snapshot stops any current playback
 * and shows a message.
 */
package pl.calmeto.app

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncUpstreamsInBackground(
    accountGeneration: Int,
    model: TvModel,
    account: Source,
) {
    val snapshot = withContext(Dispatchers.IO) {
        UpstreamAccess.sync(
            account,
            model.getApplication<Application>().jankesApplication.managedApi,
            model.vault,
        )
    }
    // The generation and source key checks drop a result that arrives after the user has switched
    // accounts.
    if (
        accountGeneration == model.generation &&
        model.source?.sourceKey == account.sourceKey &&
        snapshot != null
    ) {
        model.upstreamSnapshot = snapshot
        if (UpstreamAccess.isExpired(snapshot) && model.playing != null) {
            model.stop()
            model.message = "Konto jest nieaktywne lub wygasło."
        }
    }
}
