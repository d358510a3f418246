/*
 * Reads downloads on IO and starts playback only when none has status 1, 2 or 4; otherwise it
 * shows a message instead.
 */
package pl.calmeto.app

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TvModel.playWhenNotDownloading(
    version: Int,
    entry: Entry,
    logical: Entry?,
    account: Source?,
    allowMetered: Boolean,
    checkAccount: Boolean,
) {
    withContext(Dispatchers.IO) {
        Downloads(getApplication<Application>(), vault).all().any { it.status in setOf(1, 2, 4) }
    }.let { downloading ->
        if (version != this.generation) return
        if (downloading) message = "Trwa pobieranie. Wybrano ograniczenie do jednej transmisji; zakończ ją lub anuluj w Pobrane."
        else startPlayback(entry, logical, account, allowMetered, checkAccount)
    }
}
