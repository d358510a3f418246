/*
 * Drives MainActivity on a TV layout with background playback set to audio and notification
 * permission granted, then plays a channel until its player is ready. It simulates leaving the app
 * and picks the started BackgroundPlaybackService out of the services the shadow application
 * recorded. It builds that service from the captured intent to read its foreground notification.
 * It then follows the notification's content intent back into the activity. The order matters:
 * stopped services are drained before leaving, so the last assertion can only see the stop caused
 * by coming back.
 */
package pl.calmeto.app

import android.Manifest
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Background audio: with "Odtwarzaj w tle" set, leaving the app while a channel plays starts
 * BackgroundPlaybackService, whose notification names the channel and leads back to MainActivity; coming back
 * takes the playback over again and stops the service.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackgroundAudioTest : AppHarness() {
    @Test @Config(qualifiers = "w960dp-h540dp-land-television")
    fun leavingTheAppWithBackgroundAudioStartsTheServiceAndComingBackStopsIt() {
        preset("tv")
        AppSettings(app).put("backgroundPlayback", "audio")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch()
        signIn()
        val channel = model().channels().first { it.title == "Wiadomości 24" }
        model().play(channel)
        await("playing") { model().playerInstance?.playbackState == Player.STATE_READY }

        // count() forces the lazy sequence, so any earlier stops are consumed here and cannot
        // satisfy the check after coming back.
        generateSequence { shadowOf(app).nextStoppedService }.count()
        // This mimics pressing Home: the leave hint first, then pause and stop, all while the
        // channel is playing.
        controller!!.userLeaving().pause().stop()
        // generateSequence ends at the first null, so this drains every service start recorded up
        // to now.
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        // single() fails if there is no start of this service or more than one.
        val intent = started.single { it.component?.className == BackgroundPlaybackService::class.java.name }
        // Only create() is called, so the service must have posted its foreground notification by
        // the end of onCreate.
        val service = Robolectric.buildService(BackgroundPlaybackService::class.java, intent).create().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("background-playback", notification.channelId)
        assertEquals("Wiadomości 24", notification.extras.getString("android.title"))
        await("still playing in the background") { model().playerInstance?.isPlaying == true && app.backgroundPlayback.session != null }
        val resume = shadowOf(notification.contentIntent).savedIntent
        assertEquals("pl.calmeto.RESUME_PLAYBACK", resume.action)
        assertEquals(MainActivity::class.java.name, resume.component?.className)

        // The intent goes to the existing activity, which is then started and resumed as on a real
        // return.
        controller!!.newIntent(resume).start().resume()
        await("playback taken back") { app.backgroundPlayback.session == null }
        // After the drain at the start, the first stop left in the queue must be this service's.
        assertEquals(BackgroundPlaybackService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        assertTrue(model().playerInstance?.isPlaying == true)
    }
}
