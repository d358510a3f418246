/*
 * Returns the repository's catalog entries of one section for a source.
 */
package pl.calmeto.app

internal suspend fun TvModel.openTargetItems(current: Source, type: Section): List<Entry> =
    repository.catalog(current, type)
