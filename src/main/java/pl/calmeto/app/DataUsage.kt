/*
 * Reports this app's own traffic over Wi-Fi and mobile by summing received and sent bytes from the
 * system network statistics for its uid. read subtracts the baselines saved by reset, so its
 * totals count from the last reset; the start time falls back to the install time. month sums the
 * same counters from MobileDataLimit.monthStart() onward.
 */
package pl.calmeto.app

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Process

class DataUsage(private val context: Context) {
    private val prefs = context.getSharedPreferences("jankes_data_usage", Context.MODE_PRIVATE)

    private fun total(type: Int, from: Long = 0): Long {
        val manager = context.getSystemService(NetworkStatsManager::class.java) ?: throw IllegalStateException("Unavailable")
        // Queries from the given start up to Long.MAX_VALUE and adds rx plus tx across every
        // bucket. If the service is unavailable it throws.
        return manager.queryDetailsForUid(type, null, from, Long.MAX_VALUE, Process.myUid()).use { stats ->
            val bucket = NetworkStats.Bucket(); var bytes = 0L
            while (stats.hasNextBucket()) { stats.getNextBucket(bucket); bytes += bucket.rxBytes + bucket.txBytes }
            bytes
        }
    }

    fun read(): AppDataUsage {
        val wifi = total(ConnectivityManager.TYPE_WIFI)
        val mobile = total(ConnectivityManager.TYPE_MOBILE)
        // coerceAtLeast keeps each figure non-negative when the current total is below the saved
        // baseline; for example, 300 − 500 gives 0.
        return AppDataUsage(
            (wifi - prefs.getLong("wifiBase", 0)).coerceAtLeast(0),
            (mobile - prefs.getLong("mobileBase", 0)).coerceAtLeast(0),
            prefs.getLong("since", context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime)
        )
    }
    fun month(): MonthUsage { val from = MobileDataLimit.monthStart(); return MonthUsage(total(ConnectivityManager.TYPE_WIFI, from), total(ConnectivityManager.TYPE_MOBILE, from)) }

    fun reset() {
        val wifi = total(ConnectivityManager.TYPE_WIFI)
        val mobile = total(ConnectivityManager.TYPE_MOBILE)
        // Saves the current totals as the new baselines, so the next read starts near zero.
        prefs.edit().putLong("wifiBase", wifi).putLong("mobileBase", mobile).putLong("since", System.currentTimeMillis()).apply()
    }
}
