/*
 * On a phone layout, this test chooses "pip" playback and makes the shadow package manager report
 * the picture-in-picture feature. It plays a channel until ready, then sends only the leave hint.
 * It checks that the activity entered picture-in-picture and the player kept playing.
 */
package pl.calmeto.app

import android.content.pm.PackageManager
import androidx.media3.common.Player
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Picture in picture: with the small window set, leaving the app while a channel plays opens it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PictureInPictureTest : AppHarness() {
    @Test @Config(qualifiers = "w411dp-h891dp-port")
    fun leavingTheAppWhilePlayingOpensTheSmallWindow() {
        preset("phone")
        AppSettings(app).put("backgroundPlayback", "pip")
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        launch()
        signIn()
        model().play(model().channels().first { it.title == "Wiadomości 24" })
        await("playing") { model().playerInstance?.playbackState == Player.STATE_READY }

        // Only the leave hint is sent, with no pause or stop, so both checks run straight after
        // the switch into the small window.
        controller!!.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        assertTrue(model().playerInstance!!.isPlaying)
    }
}
