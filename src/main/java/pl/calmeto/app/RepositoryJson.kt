package pl.calmeto.app

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.objects() = (0 until length()).mapNotNull { optJSONObject(it) }
/**
 * Returns "" for a missing key, JSON null, or the literal text "null".
 */
fun JSONObject.clean(key: String) = if (isNull(key)) "" else optString(key).takeUnless { it == "null" }.orEmpty()
// Prefers the 10-point rating and falls back to the 5-point one scaled to 10.
internal fun JSONObject.sourceRating(): Double? {
    // The 5-point key is read only when "rating" is absent or invalid; for example, 4.2 becomes
    // 8.4.
    return ratingScore("rating", 10.0) ?: ratingScore("rating_5based", 5.0)?.times(2)
}

private fun JSONObject.ratingScore(key: String, maximum: Double): Double? {
    // The comma is swapped for a dot so "7,5" parses. NaN, infinite, zero, negative and
    // above-maximum values all give null, so a zero rating counts as missing and lets the caller
    // fall back.
    return clean(key).replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 && it <= maximum }
}
fun JSONObject.backdrop(): String {
    val value = if (isNull("backdrop_path")) null else opt("backdrop_path")
    val values = when (value) {
        is JSONArray -> (0 until value.length()).map { value.optString(it) }
        is String -> value.trim().let { text ->
            if (text.startsWith("[")) runCatching {
                // Malformed array text falls back to an empty list rather than throwing.
                JSONArray(text).let { array -> (0 until array.length()).map { array.optString(it) } }
            }.getOrDefault(emptyList()) else listOf(text)
        }
        else -> emptyList()
    }
    // First trimmed http or https value, case-insensitive; "" when none qualifies.
    return values.map { it.trim() }.firstOrNull { it.startsWith("https://", true) || it.startsWith("http://", true) }.orEmpty()
}
