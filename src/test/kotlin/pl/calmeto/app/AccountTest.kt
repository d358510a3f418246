package pl.calmeto.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The managed account's password change, through TvModel as the account screen's form calls it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest : AppHarness() {
    @Test @Config(qualifiers = "w411dp-h891dp-port")
    fun passwordChangeReachesTheServerAndAWrongCurrentPasswordIsRefused() {
        preset("phone")
        launch()
        signIn()
        val old = stub.password
        val next = "NoweHasloKonta2024!"

        // Trying the wrong password first also shows that a refused change does not block a later
        // one.
        model().changeAccountPassword("zle-haslo-0000000", next, next)
        await("refusal") { !model().changingPassword && model().passwordChangeError.isNotBlank() }
        assertEquals(old, stub.password)
        assertTrue(!model().passwordChangeSuccess)

        model().changeAccountPassword(old, next, next)
        await("password changed") { !model().changingPassword && model().passwordChangeSuccess }
        assertEquals(next, stub.password)
        // After success the model's active account must carry the new password too.
        assertEquals(next, model().source?.password)
        assertTrue(stub.received.any { it.path == "/jankes/account/password" })
    }
}
