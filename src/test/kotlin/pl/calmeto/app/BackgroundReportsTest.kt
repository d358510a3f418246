package pl.calmeto.app

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

/**
 * Background work against the managed API: playing a channel the stand-in refuses sends a device start
 * report, the failure, noted as a playback problem, reaches /jankes/diagnostics, and its recheck leads to the list's
 * delta update; the descriptions sync of the model's 3-minute loop fills the account's DescriptionStore.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackgroundReportsTest : AppHarness() {
    @Test @Config(qualifiers = "w960dp-h540dp-land-television")
    fun playbackSendsADeviceReportAndItsFailureADiagnosticsReport() {
        preset("tv")
        launch()
        signIn()
        // The stand-in drops the channel, so its stream answers 404 while the app still lists it.
        val channel = model().channels().last()
        stub.change("LIVE", channel.id, null)
        model().play(channel)
        await("device start report") { stub.received.any { it.path == "/jankes/devices/start" } }
        await("diagnostics report", seconds = 40) { stub.received.any { it.path == "/jankes/diagnostics" } }
        val start = stub.received.first { it.path == "/jankes/devices/start" }.body
        val report = stub.received.first { it.path == "/jankes/diagnostics" }.body
        assertEquals(start.getString("installation"), report.getString("installation"))
        assertEquals(channel.id, report.getJSONArray("items").getJSONObject(0).getString("stream_id"))

        // The failure makes the app recheck the stream and offer the list's changes; taking them drops the channel.
        assertTrue(stub.received.any { it.path == "jankes_playback_failure" && it.body.getString("stream_id") == channel.id })
        click("Pobierz")
        await("channel gone") { model().channels().none { it.id == channel.id } }

        // Descriptions sync only off metered networks (Robolectric's default is mobile); the model's loop tries
        // again after 3 minutes, now with the account signed in.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        await("descriptions stored") { DescriptionStore(app, model().source!!).use { it.count() } == 5L }
    }
}
