/*
 * Loads the episode list for one root entry from the repository.
 */
package pl.calmeto.app

internal suspend fun TvModel.playbackEpisodeRows(account: Source, root: Entry): List<Episode> =
    repository.episodes(account, root)
