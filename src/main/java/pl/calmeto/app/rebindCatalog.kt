/*
 * Has the repository rotate the existing catalog from the account to the updated source.
 */
package pl.calmeto.app

internal suspend fun TvModel.rebindCatalog(
    account: Source,
    updated: Source,
    existingCatalog: Map<Section, List<Entry>>
): Map<Section, List<Entry>> = repository.rotatedCatalog(account, updated, existingCatalog)
