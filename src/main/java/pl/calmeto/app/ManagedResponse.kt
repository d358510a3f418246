/*
 * Holds the HTTP status, the parsed JSON body and the ETag header, which is empty when absent.
 */
package pl.calmeto.app

import org.json.JSONObject

data class ManagedResponse(val status: Int, val json: JSONObject, val etag: String = "")
