package pl.calmeto.app

/**
 * Last-seen time of each base entry, keyed by its favourite key.
 */
internal fun seenTimes(page: TvCategoryPage, model: TvModel): Map<String, Long> =
    page.baseEntries.associate { entry ->
        entry.favouriteKey to if (entry.section == Section.SERIES) {
            // Series use series-level last-seen time. On duplicate keys, associate keeps the last
            // entry.
            model.seriesLastSeen(entry)
        } else {
            model.lastSeen(entry)
        }
    }
