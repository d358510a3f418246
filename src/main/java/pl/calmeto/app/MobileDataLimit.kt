package pl.calmeto.app

import java.time.ZonedDateTime
import kotlin.ranges.coerceIn

/**
 * Miesięczny budżet transferu na sieci komórkowej wpisany w Ustawieniach. `0` znaczy
 * „bez limitu" — wtedy nie ma czego przekraczać.
 *
 * Granica miesiąca jest lokalna (strefa przekazanego czasu, domyślnie urządzenia).
 */
object MobileDataLimit {
    const val KEY = "mobileLimitGb"

    /** Opcje limitu: wartość w GB i etykieta. */
    val options: List<Pair<String, String>> = listOf(
        "0" to "Bez limitu", "1" to "1 GB", "2" to "2 GB", "3" to "3 GB", "5" to "5 GB",
        "10" to "10 GB", "15" to "15 GB", "20" to "20 GB", "30" to "30 GB", "50" to "50 GB", "100" to "100 GB"
    )

    /**
     * Decimal gigabytes: "5" gives 5_000_000_000 bytes. A missing or non-numeric value gives 0,
     * meaning no limit.
     */
    fun bytes(settings: AppSettings): Long {
        val gb = settings.string(KEY, "0").toDoubleOrNull() ?: 0.0
        return (gb * 1_000_000_000L).toLong()
    }

    /** Osiągnięty albo przekroczony. */
    fun reached(used: Long, limit: Long): Boolean = limit > 0 && used >= limit

    /**
     * Udział zużycia 0..1 do paska. Przekroczenie daje dokładnie `1f` (nie więcej).
     */
    fun fraction(used: Long, limit: Long): Float =
        if (limit > 0) (used.toDouble() / limit.toDouble()).toFloat().coerceIn(0f, 1f) else 0f

    /** Poczatek biezacego miesiaca w strefie urzadzenia, jako milisekundy epoki. */
    fun monthStart(now: ZonedDateTime = ZonedDateTime.now()): Long =
        now.toLocalDate().withDayOfMonth(1).atStartOfDay(now.zone).toInstant().toEpochMilli()
}
