/*
 * Detects lektor, dubbing and subtitle markers in a source's title, group and localized title, and
 * turns them into display labels plus a subtitles-only flag. A cheap keyword check runs first.
 * parse then gathers matching fragments from the group, from bracketed parts, and from trailing
 * suffixes and leading prefixes. It finally classifies the joined fragments by edition type and PL
 * or EN language.
 */
package pl.calmeto.app

/** Reads language edition markers (lektor, dubbing, subtitles) from source titles and groups. */
object SourceEdition {
    private val type =
        Regex(
            """(?i)\b(NAPISY|NAPISAMI|SUBTITLES|SUBBED|SUB|PLSUB|LEKTOR|DUBBING|DUBBED|PLDUB)\b""",
        )
    /**
     * Captures the inner text of one (...) or [...] group that has no brackets inside it.
     */
    private val bracket = Regex("""[\[(]([^\[\]()]+)[\])]""")
    private val suffix =
        Regex(
            """(?i)(?:\b(?:PL|EN)\s+)?\b(NAPISY|SUBTITLES|SUBBED|PLSUB|LEKTOR|DUBBING|DUBBED|PLDUB)(?:\s+(?:PL|EN))?$""",
        )
    private val prefix =
        Regex(
            """(?i)^(?:(?:PL|EN)\s+)?(?:NAPISY|LEKTOR|DUBBING|SUBBED)(?:\s+(?:PL|EN))?\s*[-:|]\s+""",
        )
    private val quality = Regex("""(?i)\s+(HD|FHD|UHD|4K|1080P|2160P)\s*$""")
    private val year = Regex("""\s*\((19|20)\d{2}\)\s*$""")
    private val keywords = listOf("napis", "sub", "lektor", "dub")

    // Cheap pre-check before running the regexes.
    private fun mayBeMarked(text: String): Boolean =
        text.isNotEmpty() && keywords.any { text.contains(it, ignoreCase = true) }

    fun parse(
        title: String,
        group: String,
        localized: String = "",
    ): SourceEditionInfo {
        if (
            !mayBeMarked(title) &&
            !mayBeMarked(group) &&
            !mayBeMarked(localized)
        ) {
            return SourceEditionInfo()
        }
        val markers = mutableListOf<String>()
        if (type.containsMatchIn(group)) markers += group
        listOf(title, localized).distinct().forEach { value ->
            val brackets = bracket.findAll(value).map { it.groupValues[1] }.toList()
            if (brackets.any(type::containsMatchIn)) markers += brackets
            // Strips a trailing year such as (2019) once, then trailing quality tags up to three
            // times, since take(4) counts the unchanged base; "Film LEKTOR FHD 4K" becomes "Film
            // LEKTOR".
            val base = value.replace(year, "").let { base ->
                generateSequence(base) { it.replace(quality, "") }
                    .take(4)
                    .last()
                    .trim()
            }
            // A suffix counts only when some text precedes it, so a title that is just "LEKTOR"
            // adds no marker.
            suffix.find(base)
                ?.takeIf { base.substring(0, it.range.first).trim().isNotBlank() }
                ?.let { markers += it.value }
            prefix.find(value)?.let { markers += it.value }
        }
        if (markers.isEmpty()) return SourceEditionInfo()
        val text = markers.joinToString(" ")
        val subtitles = text.contains(Regex("""(?i)\b(NAPISY|NAPISAMI|SUBTITLES|SUBBED|SUB|PLSUB)\b"""))
        val lector = text.contains(Regex("""(?i)\bLEKTOR\b"""))
        val dubbed = text.contains(Regex("""(?i)\b(DUBBING|DUBBED|PLDUB)\b"""))
        val language =
            when {
                // Polish wins when both languages appear; "PL LEKTOR" gives " PL", so the label
                // reads "Lektor PL".
                text.contains(Regex("""(?i)\b(PL|POL)\b|PLSUB|PLDUB""")) -> " PL"
                text.contains(Regex("""(?i)\b(EN|ENG)\b""")) -> " EN"
                else -> ""
            }
        val labels =
            buildList {
                if (lector) add("Lektor$language")
                if (dubbed) add("Dubbing$language")
                // Without a known language, subtitles get the generic "Z napisami" label.
                if (subtitles) add(if (language.isBlank()) "Z napisami" else "Napisy$language")
            }
        // subtitlesOnly is true only when subtitles were found with neither lektor nor dubbing.
        return SourceEditionInfo(labels, subtitlesOnly = subtitles && !lector && !dubbed)
    }
}
