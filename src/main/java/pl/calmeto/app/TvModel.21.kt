package pl.calmeto.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TvModel(application: Application) : AndroidViewModel(application) {
    private val vault = Vault(application)
    internal var xmlGuide = emptyMap<String, List<Programme>>()
    internal var generation = 0
    private var pendingTarget: String? = null
    private var accountCheckJob: Job? = null
    private var accountRefreshTime = 0L
    private val relatedHistory = ArrayDeque<Entry>()
    private var connectJob: Job? = null
    private var catalogJob: Job? = null
    private var detailJob: Job? = null
    private var epgJob: Job? = null


    internal fun loadEpg(entry: Entry) {
        // Cancelling the previous load keeps a slower, older request from overwriting the guide of
        // a newer entry.
        epgJob?.cancel()
        val session = source ?: return
        // Captured before launching so the check after loading compares against the connection
        // that started it.
        val requestGeneration = generation
        epgMessage = "Pobieranie programu…"
        epgJob = viewModelScope.launch {
            try {
                val loadedGuideDay = guideDay()
                val currentEpg = programmeRows(session, entry)
                // A result from before a disconnect or reconnect is dropped.
                if (requestGeneration != generation) return@launch
                storeGuide(entry, currentEpg, loadedGuideDay)
                // The guide is stored either way, but shown only if this entry is still playing.
                if (playing?.id == entry.id) {
                    programmes = currentEpg
                    epgMessage = when {
                        currentEpg.isEmpty() -> "Dostawca nie udostępnił ramówki tego kanału."
                        // isNow is given seconds since the epoch.
                        currentEpg.none { it.isNow(System.currentTimeMillis() / 1000) } ->
                            "Brak aktualnej emisji w pobranej ramówce."
                        else -> ""
                    }
                }
            } catch (caught: CancellationException) {
                // Rethrown so that cancelling a load is not reported as the guide being
                // unavailable.
                throw caught
            } catch (error: Exception) {
                if (playing?.id == entry.id) epgMessage = "EPG chwilowo niedostępne"
            }
        }
    }

    fun disconnect() {
        restored()
        vault.closeHistory()
        relatedHistory.clear()
        closeMediaVersions()
        // Only a source that FrogAccess owns is removed from the vault.
        source?.takeIf(FrogAccess::owns)?.let { vault.removeSource(it) }
        accountCheckJob?.cancel()
        checkingAccount = false
        accountUsage = null
        accountStatusError = ""
        accountCheckedAt = 0L
        accountRefreshTime = 0L
        cancelCatalogLoads()
        channelVersionRequest = null
        cancelProgrammeSearch(); guideStates = emptyMap()
        // Bumping the generation makes any EPG load still in flight drop its result.
        generation++
        connectJob?.cancel(); catalogJob?.cancel(); detailJob?.cancel(); epgJob?.cancel()
        stop(); vault.clear()
        source = null; catalog = emptyMap(); xmlGuide = emptyMap()
        selected = null; screen = "sources"; message = ""; busy = false
    }

    fun requestTarget(target: String?) {
        if (target == null) return
        // Without a source the target is held, replacing any earlier pending one.
        if (source == null) pendingTarget = target else whenRestored { openTarget(target) }
    }

    private fun openTarget(target: String) {
        val session = source ?: return
        // Expected form is id|category|channel|seconds; a non-numeric seconds part ends without a
        // message.
        val p = target.split('|')
        // The first part identifies the source account the target belongs to.
        if (p.size < 4 || p[0] != stableId(session.address + session.username)) {
            message = "To przypomnienie dotyczy innego źródła. Połącz odpowiednie konto."; return
        }
        viewModelScope.launch {
            if (playAndSeek(session, this@TvModel, p[1], p[2], p[3].toLongOrNull() ?: return@launch)) return@launch
            val still = source
            // No message if the source was disconnected or replaced while searching.
            if (still === session) message = "Nie znaleziono kanału z przypomnienia w aktywnym katalogu."
        }
    }

    private suspend fun playAndSeek(session: Source, operation: TvModel, category: String, channel: String, seconds: Long): Boolean {
        fun stable(group: String, name: String) = stableId("${session.address}\n${session.username}\n$group\n$name")
        // The loaded catalog is searched before fetching the server catalog; false if neither has
        // the channel.
        val entry = catalog.values.flatten().firstOrNull { stable(it.group, it.name) == channel } ?: serverCatalog(session).flatten().firstOrNull { stable(it.group, it.name) == channel } ?: return false
        operation.play(entry)
        return FrogService.player?.canSeekTo(operation, seconds) == true
    }

    private data class ShuffledCatalog(val input: List<Entry>, val seed: Long, val rows: List<Entry>)
    private data class AllowedCatalog(val input: List<Entry>, val mode: String, val rows: List<Entry>)
    data class DataLimitBlock(val request: Pair<Entry, Source>?, val allowMetered: Boolean, val used: Long, val limit: Long)

    data class HeavyVersionWarning(val entry: Entry, val account: Source, val gbPerHour: Double, val lighter: Entry?, val allowMetered: Boolean)
}
