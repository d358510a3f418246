package pl.calmeto.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Loads the programme rows for one channel entry, from the cached guide or a fresh fetch,
// and handles the programme search start and cancel actions.
class TvModel(application: Application) : AndroidViewModel(application) {
    private var xmlGuide: Map<String, List<Programme>> = emptyMap()
    private var xmlGuideState: String? = null
    private var xmlGuideDay: String? = null
    private var programmeSearchJob: Job? = null
    private var programmeSearchRun = 0

    private suspend fun programmeRows(current: Source, entry: Entry, force: Boolean = false): List<Programme> {
        // Cached rows are used only for the active source while still fresh. force always skips
        // them.
        if (!force && current == source && guideFresh(entry.id)) guideData[entry.id]?.let { return it }
        return if (current.type == SourceType.XTREAM) {
            withContext(Dispatchers.IO) { repository.searchEpg(current, entry, force) }
        } else {
            if (current.epgUrl.isBlank()) return emptyList()
            // Wait until another call has finished loading the XMLTV guide of this source.
            while (current == source && xmlGuideState == "loading") delay(100)
            // If the active source changes while waiting, this load stops with a cancellation
            // instead of returning rows for the old source.
            if (current != source) throw CancellationException()
            // The parsed guide is reused until guideDay() changes or a refresh is forced, so one
            // fetch serves every channel of the source that day.
            if (force || xmlGuideDay != guideDay()) {
                xmlGuide = withContext(Dispatchers.IO) { fetchXmlGuide(current, force) }
                xmlGuideDay = guideDay()
                xmlGuideState = "ready"
            }
            if (xmlGuideState == "error") error("EPG unavailable")
            // A channel whose epgId is not in the guide gets an empty list, not an error.
            xmlGuide[entry.epgId].orEmpty()
        }
    }

    fun openProgrammeSearch() {
        setScreen("programme-search")
        scanProgrammeGuide(false)
    }

    fun cancelProgrammeSearch() {
        // Bumping the run counter marks the cancelled search as stale before its job is cancelled.
        programmeSearchRun++
        programmeSearchJob?.cancel()
        if (programmeSearchBusy) setProgrammeSearchNote("Pobieranie zatrzymane. Wyniki mogą być niepełne.")
        setProgrammeSearchBusy(false)
    }

}
