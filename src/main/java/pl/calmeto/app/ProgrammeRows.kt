/*
 * Fetches programme lists keyed by string, passing force through to the repository.
 */
package pl.calmeto.app

private suspend fun TvModel.programmeRows(current: Source, force: Boolean): Map<String, List<Programme>> =
    repository.xmlEpg(current, force)
