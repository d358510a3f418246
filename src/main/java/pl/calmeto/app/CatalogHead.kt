/*
 * Carries a catalog revision, its categories, an etag and optional section data.
 */
package pl.calmeto.app

import org.json.JSONObject

class CatalogHead(
    val revision: Long,
    val categories: JSONObject,
    val etag: String,
    val sections: JSONObject? = null
)
