/*
 * Holds account status plus optional primary and secondary providers, stored as JSON by
 * UpstreamAccess. toJson leaves out absent providers, and fromJson turns missing or incomplete
 * ones into null.
 */
package pl.calmeto.app

import org.json.JSONObject

data class UpstreamSnapshot(
    val active: Boolean,
    val expDate: Long,
    val baseId: Long,
    val primary: UpstreamProvider?,
    val secondary: UpstreamProvider?,
    val checkedAt: Long = System.currentTimeMillis() / 1000
) {
    fun toJson(): JSONObject = JSONObject()
        .put("active", active)
        .put("exp_date", expDate)
        .put("base_id", baseId)
        .put("checked_at", checkedAt)
        .apply {
            // Absent providers are omitted rather than written as null.
            primary?.let { put("primary", it.toJson()) }
            secondary?.let { put("secondary", it.toJson()) }
        }

    companion object {
        fun fromJson(json: JSONObject): UpstreamSnapshot {
            return UpstreamSnapshot(
                active = json.optBoolean("active", true),
                expDate = json.optLong("exp_date", 0L),
                baseId = json.optLong("base_id", 2_000_000_000L),
                primary = UpstreamProvider.fromJson(json.optJSONObject("primary")),
                secondary = UpstreamProvider.fromJson(json.optJSONObject("secondary")),
                checkedAt = json.optLong("checked_at", 0L)
            )
        }
    }
}
