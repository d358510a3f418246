/*
 * Checks that the stored light theme reaches the drawn window and that clearing history resets a
 * saved resume position. It also checks that exported settings restore into an emptied store
 * without carrying the layout choice over.
 */
package pl.calmeto.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The light theme as MainActivity draws it, export and restore of settings, clearing the history. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : AppHarness() {
    @Test @Config(qualifiers = "w411dp-h891dp-port")
    fun lightThemeShowsAndClearingHistoryDropsTheResumePosition() {
        preset("phone")
        AppSettings(app).put("theme", "light")
        launch()
        signIn()
        await("phone home") { showsPart("Filmy dla Ciebie") }
        screenshot("settings-light")
        val root = activity.window.decorView
        // The decor view is drawn into an ARGB bitmap of its own size, so the check reads the
        // pixels as the user would see them.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        // The commonest colour of the window is the light scheme's background.
        val colours = (0 until shot.width step 4).flatMap { x -> (0 until shot.height step 4).map { y -> shot.getPixel(x, y) } }
        // Counting the samples taken every fourth pixel in both directions and taking the largest
        // count gives the background, since it covers more area than text or images.
        val commonest = colours.groupingBy { it }.eachCount().maxBy { it.value }.key
        assertEquals(0xFFF4F5F1.toInt(), commonest)

        val movie = model().catalog[Section.MOVIES].orEmpty().first()
        val source = model().source!!
        // With a one-hour duration and both the position and the played mark at 15 minutes, resume
        // should report 900000 ms before the history is cleared.
        model().vault.run {
            saveDuration(source, movie, 3_600_000); savePosition(source, movie, 900_000); saveResumePlayed(source, movie, 900_000)
        }
        await("saved position") { model().resume(movie) == 900_000L }
        model().clearHistory()
        await("history cleared") { model().resume(movie) == 0L }
    }

    @Test fun exportedSettingsRestoreIntoAFreshStore() {
        AppSettings(app).put("theme", "light")
        AppSettings(app).put("interface", "tv")
        val text = AppSettings(app).export()
        // Emptying the preferences file that AppSettings writes stands in for a fresh install, so
        // reading the theme falls back to the given default, dark.
        app.getSharedPreferences("jankes_settings", Context.MODE_PRIVATE).edit().clear().commit()
        assertEquals("dark", AppSettings(app).string("theme", "dark"))
        AppSettings(app).restore(text)
        assertEquals("light", AppSettings(app).string("theme", "dark"))
        // The layout choice belongs to the device and is not carried over.
        assertEquals("", AppSettings(app).string("interface"))
    }
}
