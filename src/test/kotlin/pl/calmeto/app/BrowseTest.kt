package pl.calmeto.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * On TV: the live section filtered to one category lists its channels in the catalogue's order ("Najczęstsze" puts
 * the most watched first), and a channel made a favourite is still one after the activity is destroyed and started
 * again (restored from Vault).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrowseTest : AppHarness() {
    @Test @Config(qualifiers = "w960dp-h540dp-land-television")
    fun liveCategoryListsItsChannelsInOrderAndAFavouriteSurvivesARestart() {
        preset("tv")
        launch()
        signIn()
        model().tab(Section.LIVE)
        model().chooseCategory("Sport")
        await("Sport channels") { showsPart("Sport Arena") && showsPart("Przyroda HD") }
        val shown = texts()
        assertTrue(shown.indexOfFirst { "Sport Arena" in it } < shown.indexOfFirst { "Przyroda HD" in it })
        assertTrue(!showsPart("Wiadomości 24"))
        // "Najczęstsze" puts the most watched channel first.
        model().recordWatch(model().catalog[Section.LIVE].orEmpty().first { it.title == "Przyroda HD" }, 600)
        click("tv-frequent-first")
        await("most watched first") { texts().let { t -> t.indexOfFirst { "Przyroda HD" in it } in 0 until t.indexOfFirst { "Sport Arena" in it } } }
        click("tv-frequent-first")

        val channel = model().catalog[Section.LIVE].orEmpty().first { it.title == "Sport Arena" }
        model().toggle(channel)
        assertTrue(model().isFavourite(channel))

        controller!!.pause().stop().destroy()
        controller = null
        launch()
        await("restored catalogue") { !model().restoringLibrary && model().catalog[Section.LIVE].orEmpty().size == 6 }
        assertTrue(model().isFavourite(model().catalog[Section.LIVE].orEmpty().first { it.title == "Sport Arena" }))
        assertEquals(false, model().isFavourite(model().catalog[Section.LIVE].orEmpty().first { it.title == "Przyroda HD" }))
    }
}
