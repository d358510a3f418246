/*
 * Pairs one month's usage totals, split between Wi-Fi and mobile networks.
 */
package pl.calmeto.app

data class MonthUsage(val wifi: Long, val mobile: Long)
