package pl.calmeto.app

import android.app.DownloadManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job 13: the movie details' download button queues the movie's stand-in stream in DownloadManager and lists it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DownloadTest : AppHarness() {
    @Test @Config(qualifiers = "w411dp-h891dp-port")
    fun downloadButtonQueuesTheMovieAndListsIt() {
        preset("phone")
        launch()
        signIn()
        val movie = model().catalog[Section.MOVIES].orEmpty().first()
        model().detail(movie)
        click("download-${movie.id}")
        click("download-confirm")
        await("queued") { showsPart("Dodano do kolejki pobierania.") }

        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val saved = Downloads(app, model().vault).list()
        assertEquals(listOf(movie.id), saved.map { it.entry.id })
        val request = shadowOf(manager.getRequest(saved.single().id))
        val url = request.uri.toString()
        assertTrue(url, url.startsWith(stub.url) && "/movie/" in url && "/${movie.id}." in url)
    }
}
