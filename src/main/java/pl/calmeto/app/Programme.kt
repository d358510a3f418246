/*
 * Holds one programme with start and end in epoch seconds and reports whether it is airing and how
 * far it has run.
 */
package pl.calmeto.app

import java.time.Instant

data class Programme(
    val title: String,
    val start: Long,
    val end: Long,
    val description: String = "",
) {
    val searchText: String = TextSearch.fold(title)

    fun isNow(now: Long = Instant.now().epochSecond): Boolean = start <= now && now < end

    /**
     * Gives 0 when end is not after start; for example, start 100, end 200 and now 150 give 0.5,
     * clamped to 0..1.
     */
    fun progress(now: Long = Instant.now().epochSecond): Float =
        if (end <= start) 0f else ((now - start).toFloat() / (end - start)).coerceIn(0f, 1f)
}
