/*
 * Converts a LastSession to and from a JSON string using org.json. encode writes the source key,
 * seen time and the entry object built by entryJson, and decode rebuilds the session, using entry
 * for the nested object. Each key that entryJson writes is one that entry reads back, so renaming
 * a key on one side stops previously encoded text from decoding fully.
 */
package pl.calmeto.app

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** JSON codec for the last played session and its entry. */
internal object SessionCodec {
    fun encode(value: LastSession): String = JSONObject()
        .put("source", value.sourceKey).put("seenAt", value.seenAt).put("entry", entryJson(value.entry)).toString()

    @Throws(JSONException::class)
    internal fun entryJson(entry: Entry): JSONObject = JSONObject().apply {
        // The section is stored by its enum constant name, which entry passes to Section.valueOf,
        // so renaming a constant breaks decoding of older text.
        put("id", entry.id); put("title", entry.title); put("section", entry.section.name)
        put("url", entry.url); put("group", entry.group); put("extraGroups", JSONArray(entry.extraGroups)); put("number", entry.number)
        put("epg", entry.epgId); put("poster", entry.poster); put("plot", entry.plot)
        put("year", entry.year); put("extension", entry.extension)
        put("parent", entry.parentId); put("addedAt", entry.addedAt); put("rating", entry.rating)
        put("localizedTitle", entry.localizedTitle); put("durationMs", entry.durationMs)
        put("headers", JSONObject(entry.headers)); put("quality", entry.quality)
        put("audio_languages", JSONArray(entry.audioLanguages))
        put("subtitle_languages", JSONArray(entry.subtitleLanguages))
        put("tags", JSONArray(entry.mediaTags)); put("subtitles_only", entry.subtitlesOnly)
    }

    @Throws(JSONException::class)
    fun decode(text: String): LastSession {
        val root = JSONObject(text)
        // A missing source or entry makes getString or getJSONObject throw JSONException, while a
        // missing seenAt becomes 0 through optLong.
        return LastSession(root.getString("source"), entry(root.getJSONObject("entry")), root.optLong("seenAt"))
    }

    @Throws(JSONException::class)
    internal fun entry(data: JSONObject): Entry {
        // Headers that are absent or not an object give an empty map instead of an exception.
        val headers = data.optJSONObject("headers") ?: JSONObject()
        // Only id, title, section and url are required, and an unknown section name makes valueOf
        // throw IllegalArgumentException rather than JSONException. Other fields fall back to
        // empty strings or 0, extension to "mp4", and durationMs is clamped so that -5 becomes 0.
        return Entry(
            id = data.getString("id"), title = data.getString("title"),
            section = Section.valueOf(data.getString("section")), url = data.getString("url"),
            group = data.optString("group"), number = data.optInt("number"),
            epgId = data.optString("epg"), poster = data.optString("poster"),
            plot = data.optString("plot"), year = data.optString("year"),
            extension = data.optString("extension", "mp4"),
            headers = headers.keys().asSequence().associateWith(headers::getString),
            parentId = data.optString("parent"), addedAt = data.optLong("addedAt"),
            rating = data.sourceRating(), localizedTitle = data.optString("localizedTitle"),
            durationMs = data.optLong("durationMs").coerceAtLeast(0L),
            quality = MediaMetadata.quality(data),
            audioLanguages = MediaMetadata.languages(data, "audio_languages"),
            subtitleLanguages = MediaMetadata.languages(data, "subtitle_languages"),
            mediaTags = MediaMetadata.strings(data, "tags"),
            subtitlesOnly = MediaMetadata.onlySubtitles(data),
            extraGroups = MediaMetadata.strings(data, "extraGroups"),
        )
    }
}
