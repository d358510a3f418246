/*
 * Decides, from an entry's track languages and its parsed edition, whether Polish subtitles switch
 * on automatically and whether a subtitles-only edition may be listed.
 */
package pl.calmeto.app

object SubtitleEditions {
    /**
     * Matches codes such as "pl", "POL" or "pl-PL" by comparing the part before the first hyphen.
     */
    fun polish(code: String): Boolean = code.lowercase().substringBefore('-') in setOf("pl", "pol")

    fun autoEnable(
        entry: Entry,
        edition: SourceEditionInfo = entry.languageEdition,
    ): Boolean {
        val polishText = edition.labels.any { it == "Napisy PL" || it == "Napisy POL" }
        val polishSubtitles =
            if (entry.subtitleLanguages.isNotEmpty()) {
                entry.subtitleLanguages.any(::polish)
            } else {
                polishText
            }
        val polishAudio = entry.audioLanguages.any(::polish)
        // Enables only with Polish subtitles and non-Polish audio, and only when the edition is
        // subtitles-only or audio languages are known.
        return polishSubtitles && !polishAudio &&
            (edition.subtitlesOnly || entry.audioLanguages.isNotEmpty())
    }

    fun allowed(
        entry: Entry,
        edition: SourceEditionInfo,
        mode: String,
    ): Boolean {
        // Lektor and dubbed editions always pass; subtitles-only ones are dropped in "hide" mode
        // and otherwise kept only with Polish subtitles.
        if (!edition.subtitlesOnly) return true
        if (mode == "hide") return false
        return if (entry.subtitleLanguages.isNotEmpty()) {
            entry.subtitleLanguages.any(::polish)
        } else {
            edition.labels.any { it == "Napisy PL" || it == "Napisy POL" }
        }
    }
}
