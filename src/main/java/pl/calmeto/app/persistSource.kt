/*
 * Writes the given source to the vault, returning whatever save returns.
 */
package pl.calmeto.app

internal suspend fun TvModel.persistSource(saved: Source) = vault.save(saved)
