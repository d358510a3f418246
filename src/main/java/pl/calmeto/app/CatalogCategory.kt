package pl.calmeto.app

import java.text.Collator
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** Polish display labels for provider category names. */
object CatalogCategory {
    const val KIDS = "Dla dzieci"
    private val spaces = Regex("\\s+")
    /**
     * The characters & and + split a label only when surrounded by spaces, so "R&B" stays one
     * label.
     */
    private val separators = Regex("\\s*[/|,;·]\\s*|\\s+[&+]\\s+")

    /** Normalized aliases include provider aliases and already translated labels. */
    private val labels = buildMap {
        fun tags(label: String, vararg aliases: String) {
            for (alias in aliases.toList() + label) put(TextSearch.fold(alias), label)
        }
        tags("Komedia", "Comedy", "Comedies", "Komedie")
        tags("Dramat", "Drama", "Dramas", "Dramaty")
        tags("Akcja", "Action", "Action movies", "Filmy akcji")
        tags("Przygodowe", "Adventure", "Adventures", "Przygodowy")
        tags("Animacja", "Animation", "Animated", "Animacje")
        tags("Familijne", "Family", "Familijny", "Rodzinne")
        tags(KIDS, "Kids", "Children", "Children's", "Dzieci")
        tags("Dokumentalne", "Documentary", "Documentaries", "Dokument", "Dokumentalny")
        tags("Kryminał", "Crime", "Criminal", "Kryminalne", "Kryminalny", "Kryminały")
        tags("Thriller", "Thrillers", "Thrillery")
        tags("Horror", "Horrors", "Horrory")
        tags("Romans", "Romance", "Romantic", "Romanse", "Romantyczne")
        tags("Science fiction", "Sci-Fi", "Sci Fi", "Science Fiction", "SF")
        tags("Fantasy", "Fantastyka")
        tags("Historyczne", "History", "Historical", "Historyczny")
        tags("Wojenne", "War", "War movies", "Wojenny")
        tags("Western", "Westerns", "Westerny")
        tags("Muzyczne", "Music", "Musical", "Musicals", "Muzyczny")
        tags("Tajemnica", "Mystery", "Mysteries")
        tags("Biograficzne", "Biography", "Biographical", "Biograficzny")
        tags("Sportowe", "Sports", "Sport")
        tags("Reality show", "Reality", "Reality TV")
        tags("Pozostałe", "Other", "Others", "Uncategorized", "Bez kategorii")
    }
    /**
     * Keyed by raw label only. Translate treats every non-live section the same, so one entry per
     * raw label serves them all.
     */
    private val labelMemo = ConcurrentHashMap<String, String>()
    /** Polish collation used to sort shelf names. */
    private val collator: Collator by lazy { Collator.getInstance(Locale.forLanguageTag("pl")) }

    /**
     * Translates one provider label. Joined labels are split, translated and deduplicated;
     * unknown labels stay intact. Non-live results are memoized by raw label, live labels
     * bypass the cache.
     */
    fun label(raw: String, section: Section): String =
        if (section == Section.LIVE) translate(raw, section)
        else labelMemo.getOrPut(raw) { translate(raw, section) }

    private fun translate(raw: String, section: Section): String {
        // Blank input becomes the fallback label, so no shelf gets an empty name.
        val source = raw.trim().replace(spaces, " ").ifBlank { "Pozostałe" }
        if (section == Section.LIVE) return source  // live labels are only whitespace-normalized
        // The whole label is tried before splitting, so a known label is never broken apart.
        labels[TextSearch.fold(source)]?.let { return it }
        // Any unknown part returns the whole normalized source, so a partly known label is never
        // half translated. "Comedy / Drama" gives "Komedia / Dramat", while "Comedy / Noir" stays
        // as is.
        val parts = source.split(separators).map { labels[TextSearch.fold(it)] ?: return source }
        // Aliases of one label collapse, so "Comedy, Komedie" gives "Komedia".
        return parts.distinct().joinToString(" / ")
    }

    /** Adds the kids label to animation/family entries, unless a label contains `dla doros`. */
    fun withKids(labels: List<String>, section: Section): List<String> {
        if (section == Section.LIVE || KIDS in labels) return labels
        // Matches translated labels exactly, so it expects output of label(). For example,
        // ["Animacja"] gives ["Animacja", "Dla dzieci"].
        if (labels.none { it in kidsSources } ||
            labels.any { "dla doros" in it.lowercase(Locale.ROOT) }) return labels
        return labels + KIDS
    }

    /**
     * Shelf order: the first blank name stays first, then `Nowości`, then the rest by
     * Polish collation with `Pozostałe` last.
     */
    fun ordered(names: List<String>): List<String> {
        if (names.isEmpty()) return names
        // Only the first blank name is kept; any further blanks are dropped.
        val all = names.filter(String::isBlank).take(1)
        val rest = names.filterNot(String::isBlank)
        val comparator = Comparator<String> { a, b ->
            val newOnTop = (b == "Nowości").compareTo(a == "Nowości")
            if (newOnTop != 0) return@Comparator newOnTop
            val remainderLast = (a == "Pozostałe").compareTo(b == "Pozostałe")
            if (remainderLast != 0) remainderLast else collator.compare(a, b)
        }
        return all + rest.sortedWith(comparator)
    }

    /** Lists made only of live entries use channel ordering; anything else uses the shelf order. */
    fun ordered(names: List<String>, entries: List<Entry>): List<String> =
        if (entries.isEmpty() || entries.any { it.section != Section.LIVE }) ordered(names)
        else ChannelCategory.ordered(names)

    /**
     * Groups entries into shelves by category. While searching, keys are
     * `section label · category`; otherwise non-live shelves are sorted.
     */
    fun shelves(entries: List<Entry>, selected: String = "", searching: Boolean = false): Map<String, List<Entry>> {
        val rows = LinkedHashMap<String, MutableList<Entry>>()
        for (entry in entries) {
            // With a selection, an entry appears only on the selected shelf, not on its other
            // categories.
            if (selected.isNotBlank() && !entry.inCategory(selected)) continue
            val labels = when {
                searching || entry.section == Section.LIVE -> listOf(entry.category)
                selected.isNotBlank() -> listOf(selected)
                else -> entry.categories
            }
            for (category in labels) {
                val base = category.ifBlank { "Pozostałe" }
                // The section prefix keeps equal categories from different sections on separate
                // shelves.
                val name = if (searching) "${entry.section.label} · $base" else base
                rows.getOrPut(name) { mutableListOf() }.add(entry)
            }
        }
        // Searches and all-live lists keep first-seen order. Empty input also takes this branch.
        return if (searching || entries.all { it.section == Section.LIVE })
            rows else ordered(rows.keys.toList()).associateWith { rows.getValue(it) }
    }

    private val kidsSources = setOf("Animacja", "Familijne")
}
