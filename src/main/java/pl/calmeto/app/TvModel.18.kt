package pl.calmeto.app

import android.app.Application
import android.net.ConnectivityManager
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.CancellationException

class TvModel(application: Application) : AndroidViewModel(application) {
    private val vault = Vault(application)
    private val settings = AppSettings(application)
    private var generation = 0
    private var retainedPlayer: ExoPlayer? = null
    private var meteredPlaybackAllowed = false
    private var accountCheckJob: Job? = null
    private var accountRefreshTime = 0L
    private var accountNetworkApproval: String? = null
    private var dataEstimateJob: Job? = null
    private var dataEstimateRun = 0
    private val dataEstimateCall = AtomicReference<Call?>()

    fun refreshGuide() {
        val current = source ?: return
        val snapshot = generation
        // At most 12 visible channels are fetched per refresh.
        val visible = channels().filter { group.isBlank() || it.category == group }.take(12)
        viewModelScope.launch {
            guideBusy = true
            try {
                visible.forEach { entry ->
                    if (snapshot != generation) return@launch
                    try {
                        guideStates = guideStates + (entry.id to "loading")
                        val selectedDay = guideDay()
                        val rows = programmeRows(current, entry, true)
                        if (snapshot == generation) storeGuide(entry, rows, selectedDay)
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so the per-entry catch does not swallow it.
                        throw error
                    } catch (_: Exception) {
                        if (snapshot == generation) guideStates = guideStates + (entry.id to "error")
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                message = "Nie udało się pobrać części programu TV. Spróbuj odświeżyć."
            } finally {
                guideBusy = false
            }
        }
    }

    fun requestMeteredPlayback(
        entry: Entry,
        account: Source,
        estimateBytes: Long? = null,
        estimateOnly: Boolean = false,
    ) {
        // A pending request is never replaced until confirmed or cancelled.
        if (meteredRequest != null) return
        val wasPlaying = playing?.favouriteKey == entry.favouriteKey
        if (wasPlaying) {
            retainedPlayer?.let {
                if (entry.section != Section.LIVE && settings.bool("resume")) {
                    vault.savePosition(account, entry, it.currentPosition)
                }
                // Zatrzymuje transfer przed zgłoszeniem prośby o zgodę.
                it.pause()
                it.stop()
            }
        }
        meteredEstimateBytes = estimateBytes
        meteredEstimateOnly = estimateOnly
        meteredRequest = entry to account
    }

    fun cancelMeteredPlayback() {
        meteredRequest = null
        if (playing != null) stop()
    }

    /**
     * Without a stored policy, askMeteredPlayback true gives "ask", otherwise "allow".
     */
    fun mobilePlaybackPolicy() = settings.string(
        "mobilePlaybackPolicy",
        if (settings.bool("askMeteredPlayback")) "ask" else "allow",
    )

    fun requiresMeteredConsent(entry: Entry, metered: Boolean) =
        NetworkDataPolicy.needsConsent(
            entry.url,
            mobilePlaybackPolicy() != "allow",
            meteredPlaybackAllowed && mobilePlaybackPolicy() != "wifiOnly",
            metered,
        )

    fun cancelDataEstimate() {
        dataEstimateRun++
        dataEstimateJob?.cancel()
        dataEstimateJob = null
        // getAndSet cancels each call at most once, even while the worker clears the reference.
        dataEstimateCall.getAndSet(null)?.cancel()
        checkingDataEstimate = false
    }

    internal fun prepareDataEstimate(
        entry: Entry,
        account: Source,
        checkAccount: Boolean = true,
    ) {
        cancelDataEstimate()
        val run = dataEstimateRun
        val snapshot = generation
        checkingDataEstimate = true
        dataEstimateJob = viewModelScope.launch {
            val estimate = withContext(Dispatchers.IO) {
                runCatching {
                    MeteredEstimate.read(entry.url) { call ->
                        dataEstimateCall.set(call)
                        // The call may be handed over after cancelDataEstimate already ran, so it
                        // is cancelled here at once.
                        if (!coroutineContext.isActive) call.cancel()
                    }
                }.onFailure { if (it is CancellationException) throw it }.getOrNull()
            }
            dataEstimateCall.set(null)
            // A newer run or a cancel bumped the counter and owns checkingDataEstimate, so a stale
            // result must not clear the flag.
            if (run != dataEstimateRun) return@launch
            checkingDataEstimate = false
            val current = meteredRequest ?: return@launch
            // The estimate applies only if the same request is still pending, is estimate-only and
            // has no byte count yet.
            if (snapshot != generation || current != entry to account ||
                !meteredEstimateOnly || meteredEstimateBytes != null
            ) return@launch
            if (estimate == null) {
                message = "Nie udało się pobrać szacunku danych."
                cancelMeteredPlayback()
                return@launch
            }
            if (checkAccount && playing?.favouriteKey == entry.favouriteKey) stop()
            meteredEstimateBytes = estimate
        }
    }

    fun confirmMeteredPlayback() {
        val request = meteredRequest ?: return
        meteredRequest = null
        meteredPlaybackAllowed = true
        val running = playing
        if (running?.favouriteKey == request.first.favouriteKey &&
            playbackAccount?.sourceKey == request.second.sourceKey
        ) {
            // requestMeteredPlayback stopped this player, so it must be prepared again before
            // play.
            retainedPlayer?.prepare()
            retainedPlayer?.play()
        } else {
            play(request.first, request.second, allowMetered = true, chooseVersion = false)
        }
    }

    /**
     * Approval is tied to the account and the active network handle, so switching networks asks
     * again. With no network the key ends in "null".
     */
    private fun accountNetworkKey(account: Source): String {
        val manager = getApplication<Application>()
            .getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork?.networkHandle
        return "${account.sourceKey}|$network"
    }

    fun refreshAccountUsage() {
        val current = source ?: return
        val now = SystemClock.elapsedRealtime()
        if (current.type != SourceType.XTREAM || checkingAccount ||
            accountRefreshTime > 0 && now - accountRefreshTime < 10_000
        ) return
        accountRefreshTime = now
        accountCheckJob?.cancel()
        accountCheckJob = viewModelScope.launch {
            checkingAccount = true
            accountStatusError = ""
            try {
                val result = withContext(Dispatchers.IO) { loadAccountUsage(getApplication(), current) }
                // The result is dropped if the user switched source meanwhile.
                if (source?.sourceKey == current.sourceKey) {
                    accountUsage = result
                    if (result == null) {
                        accountStatusError = "Nie udało się sprawdzić połączeń. Spróbuj ponownie za chwilę."
                    } else {
                        accountCheckedAt = System.currentTimeMillis()
                    }
                }
            } finally {
                if (source?.sourceKey == current.sourceKey) checkingAccount = false
            }
        }
    }

    fun acceptAccountWarning() {
        val warning = accountWarning ?: return
        accountNetworkApproval = accountNetworkKey(warning.source)
        accountWarning = null
        play(warning.entry, warning.source, meteredPlaybackAllowed, checkAccount = false)
    }

}
