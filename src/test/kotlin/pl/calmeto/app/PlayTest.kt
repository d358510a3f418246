package pl.calmeto.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Job 4 on TV: playing a channel asks the stand-in for its stream and shows the player with its controls; channel up
 * (model.change(1)) moves to the next channel of the lineup.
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
        model().play(channel)
        await("player") { model().playing?.id == channel.id && shows("tv-player-controls") }
        await("stream request") { stub.received.any { it.path == "/live/${channel.id}" } }

        model().change(1)
        await("next channel") { model().playing?.id != channel.id }
        assertEquals("Region Info", model().playing?.title)
        await("next stream request") { stub.received.any { it.path == "/live/${model().playing!!.id}" } }
    }
}
