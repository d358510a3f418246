package pl.calmeto.app

import android.os.SystemClock
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * On TV: a channel's page shows its live preview in the page; "Pełny ekran" asks the stand-in for the stream
 * and shows the player with its controls; channel up (model.change(1)) moves to the next channel of the lineup; the
 * remote's OK acts on the player of the address now playing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayTest : AppHarness() {
    @Test @Config(qualifiers = "w960dp-h540dp-land-television")
    fun playingAChannelRequestsItsStreamAndChannelUpMovesOn() {
        preset("tv")
        launch()
        signIn()
        val channel = model().channels().first { it.title == "Wiadomości 24" }
        // The channel's live preview ("Uruchom podgląd") plays inside its page, not in the full player.
        model().detail(channel)
        click("channel-preview-toggle")
        await("preview in the page") { model().livePreview && model().playing?.id == channel.id && shows("channel-fullscreen") }
        assertFalse(shows("player-screen"))
        click("channel-fullscreen")
        await("player") { model().playing?.id == channel.id && shows("tv-player-controls") }
        await("stream request") { stub.received.any { it.path == "/live/${channel.id}" } }

        model().change(1)
        await("next channel") { model().playing?.id != channel.id }
        assertEquals("Region Info", model().playing?.title)
        await("next stream request") { stub.received.any { it.path == "/live/${model().playing!!.id}" } }

        // Once the account's provider has moved to another address, the same channel plays from there in a new
        // player; with the controls hidden, the remote's OK pauses that player.
        await("playing") { model().playerInstance?.isPlaying == true }
        val snapshot = model().upstreamSnapshot!!
        model().upstreamSnapshot = snapshot.copy(primary = snapshot.primary!!.copy(server = snapshot.primary!!.server.replace("127.0.0.1", "localhost")))
        val current = model().playing!!
        model().play(current, chooseVersion = false)
        await("other address playing") { model().playing?.url != current.url && model().playerInstance?.isPlaying == true }
        remoteKey(KeyEvent.KEYCODE_BACK)
        remoteKey(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(model().playerInstance!!.playWhenReady)
    }

    private fun remoteKey(code: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach {
        val now = SystemClock.uptimeMillis()
        activity.window.callback.dispatchKeyEvent(KeyEvent(now, now, it, code, 0))
        idle()
    }
}
