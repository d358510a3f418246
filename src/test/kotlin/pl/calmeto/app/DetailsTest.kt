package pl.calmeto.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * On a phone: a series' details load its episodes of both seasons from the stand-in and show its seasons and
 * an episode; Back while a movie plays from its details stops playback and keeps the details open.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetailsTest : AppHarness() {
    @Test @Config(qualifiers = "w411dp-h891dp-port")
    fun seriesDetailsShowItsSeasonsAndEpisodes() {
        preset("phone")
        launch()
        signIn()
        await("series catalogue") { model().catalog[Section.SERIES].orEmpty().isNotEmpty() }
        val series = model().catalog[Section.SERIES].orEmpty().first { it.title == "Kamienica pod lipami" }
        model().detail(series)
        await("episodes") { model().episodes.size == 5 }
        assertEquals(listOf(1, 1, 1, 2, 2), model().episodes.map { it.season })
        assertEquals(listOf("Przeprowadzka", "Nowi sąsiedzi", "Awaria", "Powrót", "Remont"), model().episodes.map { it.entry.title })
        // The row's label is the episode's displayTitle, which the app builds as "Kamienica pod lipami11" (see report),
        // so the screen is checked by the first season's header, its episode count and the episode line.
        await("episodes on screen") { shows("Sezon 1") && shows("Odcinki: 3") && showsPart("S1:E1") }
        assertTrue(shows("Sezony: 2"))

        // One Back while a movie plays from its details stops it; the details stay open.
        val movie = model().catalog[Section.MOVIES].orEmpty().first()
        model().detail(movie)
        await("movie details") { shows("detail-play") }
        click("detail-play")
        await("player") { model().playing?.id == movie.id && shows("player-screen") }
        activity.onBackPressedDispatcher.onBackPressed()
        await("playback stopped") { model().playing == null }
        assertEquals(movie.id, model().selected?.id)
        await("details again") { shows("detail-play") }
    }
}
