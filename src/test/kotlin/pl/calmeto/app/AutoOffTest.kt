package pl.calmeto.app

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * On TV: with switch-off after inactivity set and the device admin granted, an idle player shows the countdown
 * "Telewizor wyłączy się za N s.", and at its end playback stops and the screen is locked (DevicePolicyManager.lockNow).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AutoOffTest : AppHarness() {
    @Test @Config(qualifiers = "w960dp-h540dp-land-television")
    fun idlePlayerCountsDownAndLocksTheScreen() {
        // Compose's delay() runs on kotlinx's default timer (real time) unless it is told to use the main looper,
        // whose clock the test can move.
        System.setProperty("kotlinx.coroutines.main.delay", "true")
        preset("tv")
        AppSettings(app).put(AutoOff.KEY, "1")
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(AutoOff.component(app))
        launch()
        signIn()
        model().play(model().channels().first { it.title == "Wiadomości 24" })
        await("player") { shows("tv-player-controls") && model().playerInstance?.isPlaying == true }
        // Playback holds the switch-off back; a paused player is idle.
        model().playerInstance!!.pause()

        fun advance(seconds: Long) = repeat(seconds.toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); idle() }
        advance(80)
        await("countdown") { showsPart("Telewizor wyłączy się za") }
        advance(61)
        await("locked") { app.getSystemService(KeyguardManager::class.java).isDeviceLocked }
        assertNull(model().playing)
        assertTrue(!showsPart("Telewizor wyłączy się za"))
    }
}
