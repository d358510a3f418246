package pl.calmeto.app

import java.text.Normalizer
import java.util.Locale

/**
 * Łączy wersje jakości tej samej stacji (SD/HD/FHD/UHD/RAW) w jedną pozycję listy. Dostępne wersje
 * danej pozycji zwraca [options].
 */
class ChannelVariants(channels: List<Entry>) {
    /**
     * Case-insensitive. The lookahead stops a tag followed by "+" (such as "HD+") from counting as
     * a quality marker.
     */
    private val markers = Regex("""(?i)\b(UHD|FHD|HD|SD|4K|2160P|1080P|720P|RAW)\b(?!\+)""")
    /**
     * Duplicate favourite keys keep only their first occurrence, so each key belongs to exactly
     * one group.
     */
    private val groups: List<List<Entry>> =
        channels.distinctBy { it.favouriteKey }.groupBy { key(it) }.values.flatMap { group ->
            val stations = group.map { station(it.epgId) }.filter { it.isNotBlank() }.distinct()
            // Stations count as one when every pair of keys is prefix-related, such as "abc" and
            // "abcx". Otherwise the group splits by station key, and entries with a blank key stay
            // alone under their favourite key.
            val oneStation = stations.all { a -> stations.all { b -> a.startsWith(b) || b.startsWith(a) } }
            if (oneStation) listOf(group) else group.groupBy { station(it.epgId).ifBlank { it.favouriteKey } }.values.toList()
        }.flatMap {
            // Pozycje o tej samej nazwie łączymy tylko wtedy, gdy któraś ma znacznik jakości w tytule
            // lub folderze albo żadna nie ma identyfikatora EPG; oczyszczony tytuł nie może być pusty.
            if (it.size > 1 && (it.any { c -> markers.containsMatchIn(c.title) || markers.containsMatchIn(c.group) } ||
                    (it.all { c -> c.epgId.isBlank() } && it.map { c -> station(c.epgId) }.distinct().size == 1)) &&
                clean(it.first().displayTitle).isNotBlank()) listOf(it) else it.map { item -> listOf(item) }
        }

    private fun clean(text: String): String = text
        .replace(markers, "")
        .replace(Regex("""[\[({]\s*[\])}]"""), "")
        .replace(Regex("\\s+"), " ")
        .trim(' ', '-', '_', '|', '·', ':')

    private fun key(entry: Entry): String = clean(entry.displayTitle).lowercase(Locale.ROOT).replace(Regex("\\s+"), "")

    // Sprowadza identyfikator EPG do klucza stacji: małe litery, bez znaków diakrytycznych, końcówki
    // kraju, znaczników jakości i znaków innych niż litery i cyfry.
    private fun station(epgId: String): String = epgId.trim().lowercase(Locale.ROOT)
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .replace(Regex("\\p{M}+"), "")
        .replace(Regex("\\.[a-z]{2}$"), "")
        .replace(markers, " ")
        .replace(Regex("[^a-z0-9]"), "")

    // Grupę reprezentuje pozycja o najmniejszym kluczu ulubionych.
    private fun base(group: List<Entry>): Entry = group.minBy { it.favouriteKey }
    /**
     * Entries are renumbered 1..n whenever merging or dropping duplicates shrinks the list.
     */
    val entries: List<Entry> = groups.map { group ->
        val base = base(group)
        // A single entry keeps its title and its markers unchanged.
        if (group.size == 1) base else base.copy(
            localizedTitle = clean(base.displayTitle),
            group = clean(base.group).ifBlank { "Telewizja" },
            poster = base.poster.ifBlank { group.firstOrNull { it.poster.isNotBlank() }?.poster ?: "" },
        )
    }.let { collapsed -> if (collapsed.size == channels.size) collapsed else collapsed.mapIndexed { index, item -> item.copy(number = index + 1) } }
    private val byMember = groups.flatMap { group -> group.map { it.favouriteKey to group } }.toMap()

    fun options(entry: Entry): List<Entry> = byMember[entry.favouriteKey] ?: listOf(entry)
    /**
     * Only the part before " · " counts, so "Full HD · RAW" ranks 3. An untagged entry (2)
     * outranks HD and SD.
     */
    fun rank(entry: Entry): Int = when (label(entry).substringBefore(" · ")) {
        "UHD / 4K" -> 4; "Full HD" -> 3; "RAW" -> 3; "HD" -> 1; "SD" -> 0; else -> 2
    }

    /** Krótkie znaczniki jakości wszystkich wersji pozycji, rozdzielone „ · ”; pusty, gdy wersja jest jedna. */
    fun tags(entry: Entry): String {
        if (options(entry).size <= 1) return ""
        // Labels not in the order list sort last. For example, HD plus "Full HD · RAW" gives "HD ·
        // FHD · RAW".
        return options(entry).map { label(it).replace("Full HD", "FHD").replace("UHD / 4K", "4K").replace("Zwykła", "STD") }
            .distinct().sortedBy { listOf("SD", "HD", "STD", "RAW", "FHD", "FHD · RAW", "4K", "4K · RAW").indexOf(it).let { i -> if (i < 0) 99 else i } }.joinToString(" · ")
    }

    fun label(entry: Entry): String {
        val tags = markers.findAll(entry.title).map { it.value.uppercase(Locale.ROOT) }.toSet()
        val groupTags = markers.findAll(entry.group).map { it.value.uppercase(Locale.ROOT) }.toSet()
        // Markers in the title take precedence. Folder markers apply only when the title has none
        // besides RAW. RAW from either source is appended.
        val visible = (tags.filterNot { it == "RAW" }.ifEmpty { groupTags.filterNot { it == "RAW" } }).toSet()
        val quality = when {
            visible.any { it in setOf("4K", "UHD", "2160P") } -> "UHD / 4K"
            visible.any { it in setOf("FHD", "1080P") } -> "Full HD"
            visible.any { it in setOf("HD", "720P") } -> "HD"
            visible.contains("SD") -> "SD"
            else -> "Zwykła"
        }
        return when {
            tags.contains("RAW") || groupTags.contains("RAW") -> if (quality == "Zwykła") "RAW" else "$quality · RAW"
            else -> quality
        }
    }

    // Klucz dowolnej wersji zamienia na klucz pozycji reprezentującej jej grupę.
    fun canonicalKey(key: String): String = byMember[key]?.let { base(it).favouriteKey } ?: key
    fun representative(entry: Entry): Entry = canonicalKey(entry.favouriteKey).let { canonical -> entries.firstOrNull { it.favouriteKey == canonical } ?: entry }
}
