package pl.calmeto.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * On TV: a channel's page shows its live preview in the page; "Pełny ekran" asks the stand-in for the stream
 * and shows the player with its controls; channel up (model.change(1)) moves to the next channel of the lineup.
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
    }
}
