/*
 * Loads a root's series as an entry paired with its episode list.
 */
package pl.calmeto.app

private suspend fun TvModel.seriesWithRoot(account: Source, root: Entry): Pair<Entry, List<Episode>> =
    repository.series(account, root)
