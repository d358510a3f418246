/*
 * Fetches a series entry and its episode list for a source through the repository.
 */
package pl.calmeto.app

internal suspend fun TvModel.detailSeries(current: Source, entry: Entry): Pair<Entry, List<Episode>> =
    repository.series(current, entry)
