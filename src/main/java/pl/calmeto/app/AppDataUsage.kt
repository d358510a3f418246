/*
 * Holds separate Wi-Fi and mobile usage totals plus a since value, all as Long.
 */
package pl.calmeto.app

data class AppDataUsage(
    val wifi: Long,
    val mobile: Long,
    val since: Long
)
