/*
 * Builds a new RecordingJob after checking the request: the entry must be live, minutes must be
 * between 1 and 1440, and the window must not have ended already.
 */
package pl.calmeto.app

import java.time.Instant
import java.time.ZoneId
import java.util.UUID

object RecordingPolicy {
    fun planned(
        entry: Entry,
        source: Source,
        programme: Programme?,
        minutes: Int,
        folder: String,
        wifiOnly: Boolean,
        daily: Boolean,
        now: Long = System.currentTimeMillis()
    ): RecordingJob {
        require(entry.section == Section.LIVE) { "Nagrywanie jest dostępne dla kanałów telewizyjnych." }
        require(minutes in 1..1440) { "Wybierz czas od 1 do 1440 minut." }
        val start: Long
        val end: Long
        if (programme != null) {
            // With a programme, its second timestamps become milliseconds, and the window starts
            // one minute early but not before now and ends two minutes late. In that case minutes
            // is ignored.
            start = maxOf(now, programme.start * 1000 - 60_000)
            end = programme.end * 1000 + 120_000
        } else {
            start = now
            end = now + minutes * 60_000L
        }
        require(end > start) { "Ta audycja już się zakończyła." }
        val local = Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault())
        val id = UUID.randomUUID().toString()
        // The stored entry has its URL and headers blanked.
        val storedEntry = entry.copy(url = "", headers = emptyMap())
        return RecordingJob(id, source.sourceKey, storedEntry, programme?.title ?: entry.displayTitle, start, end, folder, wifiOnly, daily, if (daily) id else "", local.hour, local.minute)
    }
}
