/*
 * Resolves an entry to its episode through its parent root's series; a missing root throws.
 */
package pl.calmeto.app

internal suspend fun TvModel.originalEpisode(account: Source, roots: List<Entry>, entry: Entry): Episode? =
    roots.first { it.id == entry.parentId }.let { root -> repository.series(account, root).second.find { it.entry.id == entry.id } }
