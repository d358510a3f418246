/*
 * Returns the repository's episode list for an entry from a source.
 */
package pl.calmeto.app

internal suspend fun TvModel.openTargetList(current: Source, entry: Entry): List<Episode> =
    repository.episodes(current, entry)
