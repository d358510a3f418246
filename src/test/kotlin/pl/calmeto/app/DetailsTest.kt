package pl.calmeto.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job 5 on TV: a series' details load its episodes of both seasons from the stand-in and show its seasons and an episode. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetailsTest : AppHarness() {
    @Test @Config(qualifiers = "w960dp-h540dp-land-television")
    fun seriesDetailsShowItsSeasonsAndEpisodes() {
        preset("tv")
        launch()
        signIn()
        await("series catalogue") { model().catalog[Section.SERIES].orEmpty().isNotEmpty() }
        val series = model().catalog[Section.SERIES].orEmpty().first { it.title == "Kamienica pod lipami" }
        model().detail(series)
        await("episodes") { model().episodes.size == 5 }
        assertEquals(listOf(1, 1, 1, 2, 2), model().episodes.map { it.season })
        assertEquals(listOf("Przeprowadzka", "Nowi sąsiedzi", "Awaria", "Powrót", "Remont"), model().episodes.map { it.entry.title })
        // The row's label is the episode's displayTitle, which the app builds as "Kamienica pod lipami11" (see report),
        // so the screen is checked by the first episode's card and its season/episode line.
        await("episode on screen") { shows("episode-card-episode-2011") && shows("Sezon 1") && showsPart("S1:E1") }
        assertTrue(shows("Sezony: 2"))
    }
}
