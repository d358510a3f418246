/*
 * Holds one playlist item and derives its display title, categories, search key and language
 * edition once, in the constructor. Those values come from an EntryDerived that is set on the
 * current thread, or otherwise from MediaTitle, ChannelCategory, CatalogCategory, TextSearch and
 * MediaMetadata. They are declared in the body rather than in the constructor, so equals, hashCode
 * and copy ignore them, and copy() runs init again.
 */
package pl.calmeto.app

/** Pojedyncza pozycja listy odtwarzania. */
data class Entry(
    val id: String,
    val title: String,
    val section: Section = Section.LIVE,
    val url: String = "",
    val group: String = "Pozostałe",
    val number: Int = 0,
    val epgId: String = "",
    val poster: String = "",
    val plot: String = "",
    val year: String = "",
    val extension: String = "mp4",
    val headers: Map<String, String> = emptyMap(),
    val parentId: String = "",
    val addedAt: Long = 0L,
    val rating: Double? = null,
    val localizedTitle: String = "",
    val durationMs: Long = 0L,
    val quality: String = "",
    val audioLanguages: List<String> = emptyList(),
    val subtitleLanguages: List<String> = emptyList(),
    val mediaTags: List<String> = emptyList(),
    val subtitlesOnly: Boolean? = null,
    val backdrop: String = "",
    val extraGroups: List<String> = emptyList(),
    val tmdb: String = "",
    val streamNumberText: String = "",
) {
    /**
     * Prefixing the section keeps keys distinct across sections, e.g. id "42" in LIVE gives
     * "LIVE:42".
     */
    val favouriteKey: String = "${section.name}:$id"
    val displayTitle: String

    // Kategoria wpisu: dla LIVE z ChannelCategory, dla VOD z CatalogCategory.
    val category: String

    /** Wszystkie kategorie wpisu — grupa główna i grupy dodatkowe. */
    val categories: List<String>
    val searchText: String

    /** Wydanie językowe z surowego tytułu i grupy VOD. */
    val languageEdition: SourceEditionInfo

    init {
        // Gotowe dane pochodne, jeśli zostały przygotowane dla tego wątku.
        val restored = EntryDerived.next.get()
        // When the thread holds an EntryDerived, all five values are taken as they are, with
        // nothing checked against this entry's own fields.
        if (restored != null) {
            displayTitle = restored.displayTitle
            category = restored.category
            categories = restored.categories
            searchText = restored.searchText
            languageEdition = restored.languageEdition
        } else {
            // A non-blank localized title wins, and a blank one falls back to the raw title.
            displayTitle = MediaTitle.clean(localizedTitle.ifBlank { title }, section)
            category = if (section == Section.LIVE) {
                ChannelCategory.of(group, title)
            } else {
                CatalogCategory.label(group, section)
            }
            // LIVE has exactly one category, while VOD labels the main group and then the extra
            // groups, dropping repeated labels before withKids.
            categories = if (section == Section.LIVE) {
                listOf(category)
            } else {
                CatalogCategory.withKids(
                    (listOf(group) + extraGroups).map { CatalogCategory.label(it, section) }.distinct(),
                    section,
                )
            }
            searchText = TextSearch.titleKey(title, displayTitle)
            // LIVE gets a default edition and no metadata parsing.
            languageEdition = if (section == Section.LIVE) {
                SourceEditionInfo()
            } else {
                MediaMetadata.edition(
                    title = title,
                    group = group,
                    localized = localizedTitle,
                    audio = audioLanguages,
                    subtitles = subtitleLanguages,
                    tags = mediaTags,
                    only = subtitlesOnly,
                )
            }
        }
    }

    /**
     * Matches only exact label strings from categories.
     */
    fun inCategory(name: String) = name in categories
}
