/*
 * Loads one section's entries for a source by delegating to sectionEntries.
 */
package pl.calmeto.app

suspend fun TvModel.loadSectionEntries(source: Source, section: Section): List<Entry> =
    sectionEntries(source, section)
