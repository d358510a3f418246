/*
 * Normalizes media metadata taken from JSON and from raw titles. MediaMetadata reads bounded
 * string and language lists and maps the many spellings of video quality onto a fixed set of
 * tiers. It also turns labels parsed from titles and tags, plus the audio and subtitle languages,
 * into a SourceEditionInfo. Entry.withMediaMetadata lays onto a copy of an Entry only those JSON
 * fields that are present. MediaTitle strips provider prefixes and quality or service tags from
 * titles while keeping a trailing year.
 */
package pl.calmeto.app

import java.text.Normalizer
import java.util.Locale

import org.json.JSONObject

object MediaMetadata {
    private val languageCode = Regex("[a-z]{2,3}(?:-[a-z0-9]{2,8})?")

    /**
     * Reads at most 16 array items, each trimmed and cut to 60 characters; blanks and repeats are
     * dropped, and a missing array gives an empty list.
     */
    fun strings(data: JSONObject, key: String): List<String> {
        val values = data.optJSONArray(key) ?: return emptyList()
        return (0 until values.length().coerceAtMost(16))
            .map { values.optString(it).trim().take(60) }
            .filter { it.isNotBlank() }
            .distinct()
    }

    /**
     * Keeps only lowercased two- or three-letter codes with an optional subtag, such as "pl" or
     * "pt-br", so a word like "polish" is dropped.
     */
    fun languages(data: JSONObject, key: String): List<String> =
        strings(data, key)
            .map { it.lowercase(Locale.ROOT) }
            .filter { languageCode.matches(it) }
            .distinct()

    /**
     * Spaces and hyphens are removed before matching, so "Full HD" and "1080-p" both become "FHD";
     * unknown values give "".
     */
    fun quality(value: String): String =
        when (value.uppercase(Locale.ROOT).replace(" ", "").replace("-", "")) {
            "8K", "4320P" -> "8K"
            "4K", "UHD", "2160", "2160P" -> "4K"
            "FHD", "FULLHD", "1080", "1080P" -> "FHD"
            "HD", "720", "720P" -> "HD"
            "SD", "480", "480P", "576P" -> "SD"
            else -> ""
        }

    /**
     * An explicit "quality" field wins; otherwise the first tag that maps to a tier is used, or ""
     * if none does.
     */
    fun quality(data: JSONObject): String =
        quality(data.optString("quality"))
            .ifBlank { strings(data, "tags").firstNotNullOfOrNull { quality(it).ifBlank { null } }.orEmpty() }

    fun qualityLabel(value: String): String = if (value == "FHD") "Full HD" else value

    fun onlySubtitles(data: JSONObject): Boolean? = data.opt("subtitles_only") as? Boolean

    fun edition(
        title: String,
        group: String,
        localized: String,
        audio: List<String>,
        subtitles: List<String>,
        tags: List<String>,
        only: Boolean?,
    ): SourceEditionInfo {
        val parsed = SourceEdition.parse(title, group, localized)
        val parsedTags = SourceEdition.parse("", tags.joinToString(" "))
        val hasPolishAudio = audio.any(SubtitleEditions::polish)
        // A non-empty subtitle language list decides on its own; parsed labels count only when
        // that list is empty.
        val hasPolishSubtitles = if (subtitles.isNotEmpty()) {
            subtitles.any(SubtitleEditions::polish)
        } else {
            (parsed.labels + parsedTags.labels).any { it == "Napisy PL" || it == "Napisy POL" }
        }
        // An explicit flag overrides parsing; otherwise subtitles-only needs a parsed marker and
        // no Polish audio.
        val subtitlesOnly = only ?: when {
            (parsed.subtitlesOnly || parsedTags.subtitlesOnly) && !hasPolishAudio -> true
            else -> false
        }
        // Polish subtitles without Polish audio collapse all labels into a single "Napisy PL"
        val suppressWeakSubtitleLabels = hasPolishSubtitles && !hasPolishAudio && (audio.isNotEmpty() || subtitlesOnly)
        // Parsed "Napisy " labels are dropped when a subtitle list exists, because those languages
        // are added again from the list below.
        val baseLabels = (parsed.labels + parsedTags.labels)
            .filterNot { it.startsWith("Napisy ") && subtitles.isNotEmpty() }
        val labels = if (suppressWeakSubtitleLabels) listOf("Napisy PL") else buildList {
            addAll(baseLabels)
            // Non-Polish codes are uppercased, so "en" becomes "Napisy EN"; distinct() then
            // removes labels that also came from baseLabels.
            subtitles.forEach { add(if (SubtitleEditions.polish(it)) "Napisy PL" else "Napisy ${it.uppercase(Locale.ROOT)}") }
            audio.forEach { add(if (SubtitleEditions.polish(it)) "Dźwięk PL" else "Dźwięk ${it.uppercase(Locale.ROOT)}") }
        }.distinct()
        return SourceEditionInfo(labels, subtitlesOnly)
    }
}

/**
 * An absent array keeps the old value, while a present array replaces it even when empty; quality
 * falls back when blank, and subtitlesOnly falls back when the field is not a boolean.
 */
fun Entry.withMediaMetadata(data: JSONObject): Entry = copy(
    quality = MediaMetadata.quality(data).ifBlank { quality },
    audioLanguages = if (data.optJSONArray("audio_languages") == null) audioLanguages else MediaMetadata.languages(data, "audio_languages"),
    subtitleLanguages = if (data.optJSONArray("subtitle_languages") == null) subtitleLanguages else MediaMetadata.languages(data, "subtitle_languages"),
    mediaTags = if (data.optJSONArray("tags") == null) mediaTags else MediaMetadata.strings(data, "tags"),
    subtitlesOnly = MediaMetadata.onlySubtitles(data) ?: subtitlesOnly,
)

object MediaTitle {
    private const val tokens = "(?:4K|UHD|FHD|HD|SD|RAW|2160P|1080P|720P|HDR10\\+?|HDR|DV|DOLBY\\s+VISION|HEVC|H\\.?265|H\\.?264|" +
        "WEB[- ]?DL|BLU[- ]?RAY|D\\+|DISNEY\\+|NF|NFX|NETFLIX|AMZN|AMAZON|ATVP|APPLE\\s*TV\\+|HMAX|HBO\\s*MAX)"
    private val prefix = Regex("^PL(?:\\s+VIP)?\\s*[-:]\\s*", RegexOption.IGNORE_CASE)
    // The lookarounds forbid a letter or digit on either side, so the "Pl" at the start of "Plan"
    // is not matched.
    private val tag = Regex("(?<![\\p{L}\\p{N}])(?:$tokens|PL)(?![\\p{L}\\p{N}])", RegexOption.IGNORE_CASE)
    // Captures 1 to 80 characters inside a single, non-nested pair of square or round brackets.
    private val brackets = Regex("[\\[(]([^\\[\\]()]{1,80})[\\])]")
    private val separators = Regex("[\\s,|+/;:_–—-]+")
    private val leading = Regex("^\\s*$tokens(?:\\s*[-–—|:/]\\s*|\\s+|$)", RegexOption.IGNORE_CASE)
    private val trailing = Regex("(?:\\s*[-–—|:/]\\s*|\\s+)$tokens\\s*$", RegexOption.IGNORE_CASE)
    private val year = Regex("\\s*(\\((?:19|20)\\d{2}\\))\\s*$")
    private val whitespace = Regex("\\s+")

    fun clean(raw: String, section: Section): String {
        val normalized = Normalizer.normalize(raw, Normalizer.Form.NFKC).trim()
        // Live channel names lose only the prefix and keep every tag.
        if (section == Section.LIVE) return prefix.replace(normalized, "").trim()
        var value = normalized
        // Strip quality/provider tags repeatedly until the title stops changing
        for (pass in 1 until 5) {
            val previous = value
            value = prefix.replace(value, "")
            // A bracket group becomes a space only if nothing remains after removing tags and
            // separators: "[4K HDR]" goes, but "[Director's Cut]" stays.
            value = brackets.replace(value) { match ->
                val inside = tag.replace(match.groupValues[1], "")
                    .replace(separators, "")
                if (inside.isBlank()) " " else match.value
            }
            value = leading.replace(value, "")
            value = trailing.replace(value, "").trim()
            // Tags just before a final year are cut while the year is kept: for "Film 4K (2020)"
            // the part before the match is "Film 4K", the trailing rule leaves "Film", and the
            // result is "Film (2020)".
            year.find(value)?.let { match ->
                value = trailing.replace(value.substring(0, match.range.first), "").trim() + " " + match.groupValues[1]
            }
            value = value.trim(' ', '-', '–', '—', '|', ':', '/')
            if (value == previous) break
        }
        value = whitespace.replace(value, " ").trim()
        // If stripping empties the title, as with "4K", the result falls back to the input with
        // only the prefix removed.
        return value.ifBlank {
            prefix.replace(normalized, "").trim()
        }
    }
}
