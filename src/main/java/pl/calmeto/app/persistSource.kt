package pl.calmeto.app

/**
 * Saves the given source through vault.save and returns whatever that call returns.
 */
private suspend fun TvModel.persistSource(saved: Source) = vault.save(saved)
