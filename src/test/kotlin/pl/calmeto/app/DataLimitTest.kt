package pl.calmeto.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.INetworkStatsService
import android.net.INetworkStatsSession
import android.net.NetworkCapabilities
import android.net.NetworkStatsHistory
import android.net.NetworkTemplate
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowServiceManager

/**
 * On TV: on a cellular network, with a 1 GB monthly limit and 2 GB of mobile data already used this month
 * (as the system's netstats service reports it), playing a channel is held by "Limit danych komórkowych" and no
 * stream is requested; "Oglądaj mimo limitu" then plays it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DataLimitTest : AppHarness() {
    @Test @Config(qualifiers = "w960dp-h540dp-land-television")
    fun usageOverTheLimitBlocksPlaybackWithTheDialog() {
        // Robolectric publishes no netstats service: this one reports 2 GB received over mobile, nothing over Wi-Fi.
        val session = object : INetworkStatsSession.Default() {
            override fun getHistoryIntervalForUid(template: NetworkTemplate, uid: Int, set: Int, tag: Int, fields: Int, start: Long, end: Long) =
                NetworkStatsHistory.Builder(3_600_000L, 1).apply {
                    if (template.matchRule == NetworkTemplate.MATCH_MOBILE) addEntry(NetworkStatsHistory.Entry(start, 0, 2_000_000_000L, 0, 0, 0, 0))
                }.build()
        }
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService::class.java,
            object : INetworkStatsService.Default() { override fun openSessionForUsageStats(flags: Int, pkg: String?) = session })
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR) })
        preset("tv")
        AppSettings(app).put(MobileDataLimit.KEY, "1")
        launch()
        signIn()
        await("month usage") { model().monthUsage?.mobile == 2_000_000_000L }

        val channel = model().channels().first { it.title == "Wiadomości 24" }
        model().play(channel)
        await("limit dialog") { shows("Limit danych komórkowych") }
        assertTrue(showsPart("zużyła ${dataSize(2_000_000_000L)} z ustawionych ${dataSize(1_000_000_000L)}"))
        assertNull(model().playing)
        assertTrue(stub.received.none { it.path.startsWith("/live/") })

        click("data-limit-continue")
        await("stream request") { stub.received.any { it.path == "/live/${channel.id}" } }
    }
}
