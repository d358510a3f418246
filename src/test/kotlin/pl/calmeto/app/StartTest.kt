package pl.calmeto.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The first start (layout chooser, setup, sign-in, home with the catalogue) and the restore at the next
 * start. Also the README's start command: it saves what the app shows under target/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppHarness() {
    @Test @Config(qualifiers = "w960dp-h540dp-land-television")
    fun firstStartOnTvSignsInAndTheNextStartRestores() {
        launch()
        await("layout chooser") { shows("Wybierz układ dla tego urządzenia.") }
        screenshot("1-chooser")
        click("Telewizor")
        await("setup") { shows("initial-setup") }
        click("setup-skip")
        await("sign-in") { shows("frog-login") }
        screenshot("2-tv-sign-in")
        signIn()
        await("home with channels") { showsPart("Wiadomości 24") }
        screenshot("3-tv-home")

        controller!!.pause().stop().destroy()
        controller = null
        launch()
        await("restored catalogue") { !model().restoringLibrary && model().catalog[Section.LIVE].orEmpty().size == 6 }
        assertEquals(stub.username, model().source?.username)
        assertTrue(!shows("frog-login"))
    }
}
