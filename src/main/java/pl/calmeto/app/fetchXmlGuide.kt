package pl.calmeto.app

/**
 * refreshXmlGuide calls this inside withContext(Dispatchers.IO), so it stays off the calling
 * thread.
 */
private suspend fun TvModel.fetchXmlGuide(saved: Source): Map<String, List<Programme>> =
    repository.xmlEpg(saved)
