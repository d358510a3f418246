package pl.calmeto.app

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.objects() = (0 until length()).mapNotNull { optJSONObject(it) }
/**
 * Returns "" for a missing key, JSON null, or the literal text "null".
 */
fun JSONObject.clean(key: String) = if (isNull(key)) "" else optString(key).takeUnless { it == "null" }.orEmpty()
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
