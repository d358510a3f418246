package pl.calmeto.app

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pobiera XMLTV w tle. Wynik jest przyjmowany tylko wtedy, gdy [version] nadal
 * odpowiada bieżącej generacji. Błąd nie psuje listy kanałów — zostaje komunikat
 * w przewodniku.
 */
internal suspend fun TvModel.refreshXmlGuide(version: Int, saved: Source) {
    try {
        val guide = withContext(Dispatchers.IO) { fetchXmlGuide(saved) }
        // A newer generation began during the download, so this stale guide is dropped.
        if (version != generation) return
        xmlGuide = guide; xmlGuideDay = guideDay(); xmlGuideState = "ready"
        // Reload EPG for the playing channel so it uses the new guide.
        playing?.let { loadEpg(it) }
    } catch (cancel: CancellationException) {
        // Rethrow cancellation so it is not reported as an EPG error.
        throw cancel
    } catch (e: Exception) {
        if (version != generation) return
        xmlGuideState = "error"
        epgMessage = "Nie udało się pobrać EPG. Kanały nadal są dostępne."
    }
}
