/*
 * Holds one set of upstream credentials with its expiry and active flag, written to and read from
 * JSON under the same keys so toJson output round-trips through fromJson.
 */
package pl.calmeto.app

import org.json.JSONObject

data class UpstreamProvider(
    val server: String,
    val username: String,
    val password: String,
    val expDate: Long,
    val active: Boolean
) {
    fun toJson(): JSONObject = JSONObject()
        .put("server", server)
        .put("username", username)
        .put("password", password)
        .put("exp_date", expDate)
        .put("active", active)

    companion object {
        fun fromJson(json: JSONObject?): UpstreamProvider? {
            if (json == null) return null
            // Trailing slashes are stripped from the server.
            val server = json.optString("server").trim().trimEnd('/')
            val username = json.optString("username").trim()
            val password = json.optString("password").trim()
            // An incomplete provider is dropped, the same as a missing one.
            if (server.isBlank() || username.isBlank() || password.isBlank()) return null
            return UpstreamProvider(
                server = server,
                username = username,
                password = password,
                expDate = json.optLong("exp_date", 0L),
                active = json.optBoolean("active", true)
            )
        }
    }
}
