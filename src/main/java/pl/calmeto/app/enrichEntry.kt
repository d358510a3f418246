/*
 * Passes an entry and its current source to the repository's movie lookup.
 */
package pl.calmeto.app

internal suspend fun TvModel.enrichEntry(current: Source, entry: Entry): Entry =
    repository.movie(current, entry)
