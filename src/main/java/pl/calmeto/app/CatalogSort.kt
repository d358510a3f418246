package pl.calmeto.app

/**
 * Sortowanie katalogu. Czyste funkcje bez Androida; sortowanie tytułów idzie przez Collator z tagiem "pl", żeby polskie znaki diakrytyczne trafiały na właściwe miejsce.
 */
object CatalogSort {

    /** Pary (klucz opcji, etykieta w UI). */
    val options: List<Pair<String, String>> = listOf(
        "default" to "Kolejność dostawcy",
        "shuffle" to "Losowo",
        "added" to "Ostatnio dodane",
        "year" to "Najnowszy rok",
        "az" to "Tytuł A–Z",
        "za" to "Tytuł Z–A",
        "seen" to "Ostatnio oglądane",
    )

    /**
     * Domyślne sortowanie zależne od sekcji: na żywo zostaje kolejność dostawcy, pozostałe sekcje są losowane.
     */
    fun defaultFor(section: Section): String = when (section) {
        Section.LIVE -> "default"
        else -> "shuffle"
    }

    /**
     * Losuje wycinek katalogu wyznaczony przez [seed]: 6 pozycji, a gdy podano [watched] – 24, z których zostaje 6.
     */
    fun suggestions(entries: List<Entry>, seed: Long, watched: ((Entry) -> Boolean)? = null): List<Entry> {
        val rng = kotlin.random.Random(seed)
        // Drawing 24 leaves room for up to 6 unwatched entries after the stable sort puts false
        // (unwatched) before true.
        val want = if (watched == null) 6 else 24
        val take = minOf(want, entries.size)
        val picked = mutableSetOf<Int>()
        // The loop ends because take never exceeds the list size. An empty list gives take 0, so
        // nextInt(0) is never reached. A repeated index is simply drawn again.
        while (picked.size < take) picked.add(rng.nextInt(entries.size))
        // The set keeps insertion order, so the same seed yields the same suggestions in the same
        // order.
        val drawn = picked.map { entries[it] }
        // Jak mamy predykat obejrzenia, zostawiamy wśród wylosowanych najpierw nieobejrzane.
        return if (watched == null) drawn else drawn.sortedBy { watched(it) }.take(6)
    }

    /**
     * Nie modyfikuje wejścia. [shuffleSeed] wyznacza deterministyczne mieszanie, więc ten sam seed daje tę samą kolejność. [lastSeen] używane tylko dla sort=="seen" – najpierw ostatnio oglądane.
     */
    fun apply(
        entries: List<Entry>,
        sort: String,
        shuffleSeed: Long = 0L,
        lastSeen: (Entry) -> Long = { _ -> 0L },
    ): List<Entry> = when (sort) {
        "default" -> entries
        "shuffle" -> {
            // Lista wyłącznie z sekcji na żywo zostaje w kolejności dostawcy.
            if (entries.all { it.section == Section.LIVE }) {
                // An empty list also lands here, since all() is true for no elements.
                entries
            } else {
                // Mieszamy wewnątrz każdej pary (sekcja, kategoria) osobno; bloki kategorii zostają w kolejności dostawcy, a na żywo nie jest mieszane.
                entries
                    .groupBy { it.section to it.category }
                    .flatMap { (key, rows) ->
                        if (key.first == Section.LIVE) rows
                        else rows.shuffled(kotlin.random.Random(shuffleSeed xor key.hashCode().toLong()))
                    }
            }
        }
        "added" -> entries.sortedByDescending { it.addedAt }
        "seen" -> entries.map { it to lastSeen(it) }.sortedByDescending { it.second }.map { it.first }
        "az", "za" -> {
            val col = java.text.Collator.getInstance(java.util.Locale.forLanguageTag("pl"))
            // Multiplying by -1 reverses the order for za. Equal titles keep their input order
            // because the sort is stable.
            entries.sortedWith { a, b ->
                col.compare(a.displayTitle, b.displayTitle) * if (sort == "za") -1 else 1
            }
        }
        "year" -> entries.sortedByDescending { it.year.take(4).toIntOrNull() ?: 0 }
        else -> entries
    }
}
