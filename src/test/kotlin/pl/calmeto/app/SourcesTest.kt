/*
 * Opens the sources screen on a signed-in TV layout, expects the account row and, after a refresh,
 * its per-server usage. It then offers an Xtream server at another address and checks that the app
 * refuses it with a message and keeps its current account.
 */
package pl.calmeto.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The sources screen shows the signed-in account with its usage; a server the provider doesn't own is refused. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SourcesTest : AppHarness() {
    @Test @Config(qualifiers = "w960dp-h540dp-land-television")
    fun sourcesShowTheAccountAndRefuseAForeignServer() {
        preset("tv")
        launch()
        signIn()
        val account = model().source!!
        model().screen = "sources"
        await("account row") { shows(account.displayName) && showsPart("Xtream Codes · aktywna") }
        click("account-status-refresh")
        await("account usage") { showsPart("Połączenia wg serwera:") }

        // The example.invalid host can never resolve, so the only acceptable outcome is a refusal
        // rather than a switch of account.
        model().connect(Source(SourceType.XTREAM, "http://example.invalid", "someone", "secret"))
        await("refusal") { model().message.startsWith("Ta wersja testowa korzysta z kont ") }
        // After the refusal the source, the six live channels and the single stored source key
        // must all be unchanged.
        assertEquals(account, model().source)
        assertEquals(6, model().catalog[Section.LIVE].orEmpty().size)
        assertEquals(listOf(account.sourceKey), model().vault.sources().map { it.sourceKey })
    }
}
