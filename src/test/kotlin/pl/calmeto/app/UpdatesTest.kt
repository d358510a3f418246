package pl.calmeto.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Ustawienia › Aktualizacje finds the stand-in's newer release through the app's own checker; its download
 *  passes the size and SHA-256 checks and is refused by the package check, since the stand-in's file is no APK. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest : AppHarness() {
    @Test @Config(qualifiers = "w960dp-h540dp-land-television")
    fun newerReleaseIsOfferedAndAFileThatIsNoPackageIsRefused() {
        preset("tv")
        launch()
        signIn()
        model().settingsCategory = "Konto i urządzenie›Aktualizacje"
        model().screen = "settings"
        click("update-check")
        await("newer release offered") { shows("update-download") && shows("Wersja 1.0.78 · ${dataSize(app.updates.release!!.size)}") }
        click("update-download")
        await("download checked") { !app.updates.busy && !app.updates.downloading && app.updates.message.isNotBlank() }
        assertEquals("Android nie rozpoznał pakietu APK.", app.updates.message)
        assertTrue(!app.updates.ready && shows("update-status"))
    }
}
