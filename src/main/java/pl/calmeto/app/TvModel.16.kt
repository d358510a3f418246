package pl.calmeto.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TvModel(application: Application) : AndroidViewModel(application) {
    internal var generation = 0
    private var programmeSearchJob: Job? = null

    private var programmeSearchRun = 0
    private var programmeScanDay: String? = null

    // Programme-guide scan: walks the channels, refreshes each channel's guide, tracks errors and
    // progress, and records a summary note.
    fun scanProgrammeGuide(refresh: Boolean) { val current = source ?: return; if (!refresh && (programmeSearchBusy || programmeScanDay == guideDay())) return
        // On a metered network, a scan that is not a refresh only sets a note.
        if (!refresh && NetworkDataPolicy.isMetered(getApplication<Application>())) { programmeSearchNote = "Sieć komórkowa: wyniki z zapisanego programu. Pełny program pobierzesz przyciskiem „Odśwież ramówkę”."; return }
        cancelProgrammeSearch(); val run = programmeSearchRun; val version = generation; val entries = channels(); val scanDay = guideDay()
        programmeSearchJob = viewModelScope.launch {
            // Clears the busy flag for the current run and remembers the day once every channel loaded without errors.
            fun finish() { if (run == programmeSearchRun) { programmeSearchBusy = false; if (programmeSearchProgress == entries.size && entries.none { guideStates[it.id] == "error" } && scanDay == guideDay()) programmeScanDay = scanDay } }
            programmeSearchBusy = true
            programmeSearchProgress = 0
            programmeSearchNote = ""
            try {
                var consecutiveErrors = 0
                for (entry in entries) {
                    // Fresh channels still count as progress, so finish() can see that every
                    // channel was handled.
                    if (!refresh && guideFresh(entry.id)) { programmeSearchProgress += 1; continue }
                    try { ensureChannelGuide(entry, refresh); if (version != generation) return@launch; if (guideStates[entry.id] == "error") throw IllegalStateException("EPG unavailable"); consecutiveErrors = 0 }
                    catch (error: CancellationException) { throw error }
                    catch (error: Exception) { if (version != generation) return@launch; guideStates = guideStates + (entry.id to "error"); if (++consecutiveErrors >= 3) { programmeSearchNote = "Przerwano po kolejnych błędach dostawcy. Wyniki są niepełne; spróbuj ponownie."; break } }
                    programmeSearchProgress += 1
                }
                if (programmeSearchNote.isBlank() && version == generation) {
                    val errors = entries.count { guideStates[it.id] == "error" }
                    val zone = ZoneId.systemDefault(); val date = LocalDate.now(); val from = date.atStartOfDay(zone).toEpochSecond(); val until = date.plusDays(1).atStartOfDay(zone).toEpochSecond()
                    // Any overlap counts, so a programme running from 23:00 yesterday to 01:00
                    // today covers its channel.
                    val covered = entries.count { entry -> (guideData[entry.id] ?: emptyList()).any { it.end > from && it.start < until } }
                    programmeSearchNote = when {
                        entries.isEmpty() -> "Ta lista nie ma kanałów telewizyjnych."
                        current.type != SourceType.XTREAM && current.epgUrl.isBlank() -> "Ta lista nie ma adresu EPG. Dodaj go w ustawieniach źródła."
                        errors > 0 -> "Program na dzisiaj: $covered/${entries.size} kanałów. Błędy pobierania: $errors. Wyniki mogą być niepełne."
                        else -> "Program na dzisiaj: $covered/${entries.size} kanałów. Dostawca może nie udostępniać pełnej ramówki dla każdej stacji."
                    }
                }
            } finally { finish() }
        }
    }
}
