/*
 * On a phone layout, this test queues the first movie from its details. It checks that one
 * download from three sides: the shadow DownloadManager's request, the Downloads list kept in the
 * model's vault, and the Pobrane screen. Status changes are driven by editing the shadow request's
 * status. Pause and resume are checked through the last update the app wrote to the content
 * resolver.
 */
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

/**
 * The movie details' download button queues the movie's stand-in stream in DownloadManager; the Pobrane
 * screen lists it, its buttons pause and resume it (DownloadManager's control column), play it from its file once
 * finished, and delete it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DownloadTest : AppHarness() {
    @Test @Config(qualifiers = "w411dp-h891dp-port")
    fun downloadButtonQueuesTheMovieAndTheListPausesResumesPlaysAndDeletesIt() {
        preset("phone")
        launch()
        signIn()
        val movie = model().catalog[Section.MOVIES].orEmpty().first()
        model().detail(movie)
        click("download-${movie.id}")
        // The download button opens a confirmation first, and only the confirm button queues the
        // request.
        click("download-confirm")
        await("queued") { showsPart("Dodano do kolejki pobierania.") }

        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val saved = Downloads(app, model().vault).list()
        assertEquals(listOf(movie.id), saved.map { it.entry.id })
        // The saved id is the DownloadManager id, so it finds the shadow request and forms the
        // row's test tags.
        val id = saved.single().id
        val request = shadowOf(manager.getRequest(id))
        val url = request.uri.toString()
        // The URL doubles as the failure message; it must point at the stub server, under /movie/,
        // with a file named by the movie id plus an extension.
        assertTrue(url, url.startsWith(stub.url) && "/movie/" in url && "/${movie.id}." in url)

        click("OK")
        model().closeDetail()
        click("Więcej")
        click("more-downloads")
        await("listed") { shows(movie.displayTitle) && shows("Wstrzymaj") }
        // This is evaluated on every call and returns the URI and control column of the latest
        // update: 1 after pausing, 0 after resuming.
        val control = { shadowOf(app.contentResolver).updateStatements.last().let { it.uri.toString() to it.contentValues.getAsInteger("control") } }
        click("download-pause-resume-$id")
        assertEquals("content://downloads/my_downloads/$id" to 1, control())
        request.status = DownloadManager.STATUS_PAUSED // as DownloadManager reports it once paused
        await("paused") { shows("Wznów") }
        click("download-pause-resume-$id")
        assertEquals("content://downloads/my_downloads/$id" to 0, control())

        // A finished status should turn the primary button into Odtwórz and drop the pause button.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        await("finished") { shows("Odtwórz") && !shows("Wstrzymaj") }
        click("download-primary-$id")
        await("playing the file") { model().playing?.url == saved.single().file }
        assertTrue(saved.single().file, saved.single().file.startsWith("file:/"))

        model().stop()
        model().screen = "downloads"
        click("download-delete-$id")
        click("Usuń", dialogs = true) // the row's own "Usuń" button stands under the dialog
        await("deleted") { shows("Brak pobierań.") }
        // Deleting removes the request from the manager and the entry from the vault's list.
        assertEquals(0, manager.requestCount)
        assertEquals(emptyList<SavedDownload>(), Downloads(app, model().vault).list())
    }
}
