package pl.calmeto.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 16: the manual check finds a newer release on the update server; its download passes the size and
 *  SHA-256 checks and is refused by the package check, since the stand-in's file is no APK. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest : AppHarness() {
    @Test
    fun newerReleaseIsOfferedAndAFileThatIsNoPackageIsRefused() {
        val updates = AppUpdates(app, { stub.url }, installedCode = 76L)
        updates.check()
        await("manifest") { !updates.busy && updates.release != null }
        assertTrue(updates.available)
        assertEquals(77L, updates.release!!.code)
        updates.download()
        await("download") { !updates.busy && !updates.downloading && updates.message.isNotBlank() }
        assertTrue(updates.message, !updates.ready)
    }
}
