/*
 * Immutable reminder record; the daily scheduling fields default to false, 0 and -1.
 */
package pl.calmeto.app

internal data class WatchReminder(
    val id: String,
    val title: String,
    val subtitle: String,
    val target: String,
    val start: Long,
    val trigger: Long,
    val daily: Boolean = false,
    val leadMinutes: Int = 0,
    val dailyHour: Int = -1,
    val dailyMinute: Int = -1,
)
