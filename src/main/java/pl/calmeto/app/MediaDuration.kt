/*
 * Reads a media duration from JSON into milliseconds and formats it as a short label.
 */
package pl.calmeto.app

import org.json.JSONObject

internal fun JSONObject.mediaDurationMs(): Long {
    var seconds = clean("duration_secs").toLongOrNull()?.takeIf { it > 0 }
    if (seconds == null) {
        val parts = clean("duration").split(':').map { it.toLongOrNull() }
        seconds = when (parts.size) {
            1 -> parts.first()
            // Accepts m:ss or h:mm:ss with seconds and minutes under 60, and saturates past one
            // week: "1:02:03" gives 3723 s.
            2, 3 -> parts.takeIf { values -> values.all { it != null && it >= 0 } && values.last()!! < 60 && (values.size == 2 || values[1]!! < 60) }?.fold(0L) { total, value -> if (total > 604_800) 604_801L else total * 60 + value!! }
            else -> null
        }
    }
    return seconds?.takeIf { it in 1..604_800 }?.times(1000) ?: 0L
}

internal fun durationLabel(durationMs: Long): String {
    if (durationMs <= 0L) return ""
    // Uses whole minutes, at least 1: 3,723,000 ms gives "1 godz. 2 min", and 30,000 ms gives "1
    // min".
    val minutes = (durationMs / 60_000).coerceAtLeast(1)
    return if (minutes < 60) "$minutes min" else "${minutes / 60} godz." + if (minutes % 60 > 0) " ${minutes % 60} min" else ""
}
