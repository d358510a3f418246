/*
 * Converts a HomeLibrary to a versioned JSON string and back. Each entry goes through
 * SessionCodec, with a backdrop field added on top. Decoding is strict for the snapshot as a
 * whole: a wrong version or unparseable text yields null. It is lenient per entry, so a single bad
 * entry is simply dropped.
 */
package pl.calmeto.app

import org.json.JSONArray
import org.json.JSONObject

object HomeSnapshotCodec {
    private const val VERSION = 1
    private fun json(entry: Entry): JSONObject = SessionCodec.entryJson(entry)
        .put("backdrop", entry.backdrop)

    /**
     * Any failure inside SessionCodec.entry becomes null here, so mapNotNull in entries skips that
     * item instead of failing the whole decode.
     */
    private fun entry(data: JSONObject): Entry? = runCatching {
        SessionCodec.entry(data).copy(backdrop = data.optString("backdrop"))
    }.getOrNull()

    private fun list(entries: List<Entry>): JSONArray =
        JSONArray().also { array -> entries.forEach { array.put(json(it)) } }

    private fun entries(array: JSONArray?): List<Entry> =
        array?.objects().orEmpty().mapNotNull(::entry)

    /**
     * A null latest or completed is passed to put as null, which org.json treats as removing the
     * key. Decode then finds it absent and restores null.
     */
    fun encode(value: HomeLibrary, savedAt: Long = System.currentTimeMillis()): String =
        JSONObject()
            .put("v", VERSION)
            .put("savedAt", savedAt)
            .put("latest", value.latest?.let(::json))
            .put("continuing", list(value.continuing))
            .put("series", list(value.series))
            .put("hasRecentSeries", value.hasRecentSeries)
            .put("channels", list(value.frequentChannels))
            .put("completed", value.completed?.let(::json))
            .put("suggestions", list(value.suggestions))
            .put("parts", list(value.related.parts))
            .put("similar", list(value.related.similar))
            .toString()

    fun decode(text: String): HomeLibrary? = runCatching {
        val json = JSONObject(text)
        // A missing v reads as 0 and is rejected like any other mismatch.
        if (json.optInt("v") != VERSION) return@runCatching null
        HomeLibrary(
            latest = json.optJSONObject("latest")?.let(::entry),
            continuing = entries(json.optJSONArray("continuing")),
            series = entries(json.optJSONArray("series")),
            hasRecentSeries = json.optBoolean("hasRecentSeries"),
            frequentChannels = entries(json.optJSONArray("channels")),
            completed = json.optJSONObject("completed")?.let(::entry),
            suggestions = entries(json.optJSONArray("suggestions")),
            related = RelatedTitles(
                parts = entries(json.optJSONArray("parts")),
                similar = entries(json.optJSONArray("similar"))
            )
        )
    }.getOrNull()

    /**
     * Only latest, continuing, suggestions and series count; channels, completed and related
     * titles alone leave a snapshot empty.
     */
    fun isEmpty(value: HomeLibrary): Boolean =
        value.latest == null && value.continuing.isEmpty() &&
            value.suggestions.isEmpty() && value.series.isEmpty()
}
