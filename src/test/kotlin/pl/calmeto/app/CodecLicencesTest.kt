/*
 * Signs in on a TV layout and jumps straight to the settings screen by setting the model's
 * category and screen fields. It then opens each licence dialog in turn and waits for a phrase
 * from the licence's text.
 */
package pl.calmeto.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings › O aplikacji opens the codec licence texts shipped as assets. */
@RunWith(RobolectricTestRunner::class)
class CodecLicencesTest : AppHarness() {
    @Test @Config(qualifiers = "w960dp-h540dp-land-television")
    fun aboutShowsBothLicenceTexts() {
        preset("tv")
        launch()
        signIn()
        model().settingsCategory = "Prywatność i pamięć›O aplikacji"
        model().screen = "settings"
        click("Licencja FFmpeg")
        await("LGPL text") { showsPart("GNU LESSER GENERAL PUBLIC LICENSE") }
        click("Zamknij")
        click("Licencja adaptera Media3")
        await("Apache text") { showsPart("Apache License") }
    }
}
