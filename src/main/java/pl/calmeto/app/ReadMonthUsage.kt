/*
 * Reads this month's usage, turning any thrown failure into null.
 */
package pl.calmeto.app

internal suspend fun TvModel.readMonthUsage(): MonthUsage? =
    runCatching { dataUsageReader.month() }.getOrNull()
