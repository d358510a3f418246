/*
 * Builds the Polish status text shown for catalog lists. Section names, byte sizes and change
 * counts are each formatted separately, then combined per list and joined into a summary.
 */
package pl.calmeto.app

import java.util.Locale

internal object CatalogListText {

    fun name(section: Section): String = when (section) {
        Section.LIVE -> "Kanały"
        Section.MOVIES -> "Filmy"
        Section.SERIES -> "Seriale"
    }

    fun size(bytes: Long): String = when {
        bytes < 1024L -> "$bytes B"
        // The Polish locale uses a comma as the decimal mark, so 1572864 bytes gives "1,5 MB".
        // Below that, sizes round to the nearest KB: 1536 bytes gives (1536+512)/1024 = 2 KB.
        bytes >= 1048576L -> String.format(Locale("pl"), "%.1f MB", bytes / 1048576.0)
        else -> "${(bytes + 512) / 1024} KB"
    }

    private fun changes(n: Int): String {
        if (n == 1) return "1 zmiana"
        // This follows Polish plural rules: 22 ends in 2 and is not 12..14, so it gives "zmiany",
        // while 12 and 25 give "zmian".
        val word = if (n % 10 in 2..4 && n % 100 !in 12..14) "zmiany" else "zmian"
        return "$n $word"
    }

    fun state(list: CatalogListState): String {
        val tail = when (list.changes) {
            null -> "do pobrania w całości"
            0 -> "aktualne"
            else -> changes(list.changes)
        }
        return "${name(list.section)}: $tail"
    }

    fun summary(status: CatalogStatus): String {
        val lists = status.lists.joinToString("\n") { state(it) }
        // A null byte total is read as some list needing a full download.
        val transfer = status.bytes?.let { "Pobrane zostaną tylko zmiany (ok. ${size(it)}). Aktualne listy zostają bez zmian." }
            ?: "Część list trzeba pobrać w całości."
        return "$lists\n\n$transfer"
    }
}
