/*
 * Fetches the XMLTV guide through the repository; force defaults to false.
 */
package pl.calmeto.app

internal suspend fun TvModel.fetchXmlGuide(saved: Source, force: Boolean = false): Map<String, List<Programme>> =
    repository.xmlEpg(saved, force)
