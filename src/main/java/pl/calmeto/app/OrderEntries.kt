package pl.calmeto.app

/**
 * Applies sort policy to one page.
 */
internal fun orderEntries(
    page: TvCategoryPage,
    mode: String,
    seen: Map<String, Long>,
): List<Entry> =
    CatalogSort.apply(page.baseEntries, mode, page.seed) { entry -> seen[entry.favouriteKey] ?: 0L }
