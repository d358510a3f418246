/*
 * Reads an account's connection counters from the server's user JSON and turns them into a label.
 */
package pl.calmeto.app

import org.json.JSONObject

/**
 * Connection counters of an account as reported by the server.
 */
data class AccountUsage(val active: Int?, val limit: Int?) {
    val label: String
        get() = when {
            active != null && limit != null -> "Połączenia wg serwera: $active z $limit"
            active != null -> "Aktywne połączenia wg serwera: $active"
            limit != null -> "Limit podany przez serwer: $limit; zajętość nieznana"
            else -> "Serwer nie udostępnia licznika połączeń"
        }

    companion object {
        fun fromUser(user: JSONObject): AccountUsage {
            // A missing or non-numeric field gives null; a negative count, or a limit of zero or
            // less, is treated as unknown. For example, "3" and "0" give active 3 with no limit,
            // so the label shows only the active count.
            val active = user.optString("active_cons").toIntOrNull()?.takeIf { it >= 0 }
            val limit = user.optString("max_connections").toIntOrNull()?.takeIf { it > 0 }
            return AccountUsage(active, limit)
        }
    }
}
