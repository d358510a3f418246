package pl.calmeto.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * In the phone layout: after sign-in the home screen lists the catalogue's channels and movies, and the hero's
 * play button starts its title rather than opening its details.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneStartTest : AppHarness() {
    @Test @Config(qualifiers = "w411dp-h891dp-port")
    fun phoneHomeShowsTheCatalogue() {
        preset("phone")
        launch()
        signIn()
        await("phone home") { showsPart("Wiadomości 24") && showsPart("Filmy dla Ciebie") }
        screenshot("4-phone-home")
        click("home-hero-play")
        await("hero title playing") { model().playing?.section == Section.MOVIES && model().selected == null }
    }
}
