/*
 * Assembles the home screen library from the request's movies, series and channels, ranking them
 * by viewing times from the vault. A missing source yields an empty library. The saved session
 * counts only for the same source, and its title goes ahead of other played ones.
 */
package pl.calmeto.app

fun TvModel.buildHomeLibrary(request: HomeLibraryMemory.Request): HomeLibrary {
    val source = request.source ?: return HomeLibrary()
    val movies = request.movies
    val series = request.series
    val channels = request.channels
    // A session saved under another source key is ignored, so it adds no viewing time.
    val lastSession = vault.lastSession()?.takeIf { it.sourceKey == source.sourceKey }

    // Latest viewing time across all playable variants of an entry, including the saved session.
    fun seenTime(account: Source, last: LastSession?, entry: Entry): Long =
        (if (entry.section == Section.LIVE) channelVariants(entry) else mediaOptions(entry))
            .maxOfOrNull { option ->
                maxOf(
                    vault.lastSeen(account, option),
                    last?.takeIf { it.entry.favouriteKey == option.favouriteKey }?.seenAt ?: 0L
                )
            } ?: 0L

    val seriesLastSeen = series.associate { show -> show.id to seriesLastSeen(show) }
    // Movies take their time from seenTime and series from seriesLastPlayed; titles with time 0
    // are dropped and the rest run newest first.
    val playedAt = (
        movies.map { movie -> movie to seenTime(source, lastSession, movie) } +
            series.map { show -> show to seriesLastPlayed(show) }
        )
        .filter { it.second > 0L }
        .sortedByDescending { it.second }
    val exactLast = lastSession?.entry?.let { entry ->
        when (entry.section) {
            Section.MOVIES -> movies.firstOrNull { movie ->
                mediaOptions(movie).any { option -> option.id == entry.id }
            }
            Section.SERIES -> series.firstOrNull { show ->
                mediaOptions(show).any { option -> option.id == entry.parentId || option.id == entry.id }
            }
            // Live channels never become the exact last entry.
            Section.LIVE -> null
        }
    }
    // distinctBy keeps the first copy, so the session's title stays in front even when it also
    // appears in playedAt.
    val recent = listOfNotNull(exactLast).plus(playedAt.map { it.first })
        .distinctBy { it.favouriteKey }
    val continueEntry = recent.firstOrNull { !finished(it) }
    val rewatchEntry = recent.firstOrNull { it.section == Section.MOVIES && finished(it) }
    // The continue entry is left out so it is not shown twice, and the row holds at most six
    // titles.
    val resumeEntries = if (request.resume) {
        playedAt.asSequence()
            .map { it.first }
            .filter { it.favouriteKey != continueEntry?.favouriteKey && canContinue(it) }
            .take(6)
            .toList()
    } else {
        emptyList()
    }
    // maxByOrNull returns a show even when every time is 0, so takeIf drops it; all zeros give
    // null and hasRecentSeries false.
    val latestSeries = series.maxByOrNull { show -> seriesLastSeen[show.id] ?: 0L }
        ?.takeIf { (seriesLastSeen[it.id] ?: 0L) > 0L }
    val recentChannels = channels.asSequence()
        .filter { watched(it) > 0L }
        .map { channel -> channel to seenTime(source, lastSession, channel) }
        .sortedByDescending { it.second }
        .take(6)
        .map { it.first }
        .toList()
    // Among equal times the latest series sorts first, since true ranks above false in a
    // descending order.
    val seriesShelf = series.sortedWith(
        compareByDescending<Entry> { seriesLastSeen[it.id] ?: 0L }
            .thenByDescending { it == latestSeries }
    ).take(6)
    val suggestions = CatalogSort.suggestions(movies, request.seed) { relatedSeen(it) != null }
    // Related titles are looked up only when a finished movie exists; otherwise an empty
    // RelatedTitles is used.
    val relatedTitles = rewatchEntry?.let { entry ->
        rankRelated(relatedTitlesMemory.find(source.sourceKey, entry, movies, series))
    } ?: RelatedTitles()
    return HomeLibrary(
        latest = continueEntry,
        continuing = resumeEntries,
        series = seriesShelf,
        hasRecentSeries = latestSeries != null,
        frequentChannels = recentChannels,
        completed = rewatchEntry,
        suggestions = suggestions,
        related = relatedTitles
    )
}
