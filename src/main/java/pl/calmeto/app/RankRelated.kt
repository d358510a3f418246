/*
 * Exposes relatedSeen as a function from an entry to an optional Seen.
 */
package pl.calmeto.app

private fun TvModel.rankRelated(): (Entry) -> CatalogRecommendations.Seen? = ::relatedSeen
