package pl.calmeto.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import coil.imageLoader
import coil.request.ImageRequest
import coil.size.Scale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

object ArtworkCache {
    /** Loads the images into Coil's caches; [poster] uses the TV poster request size, so its memory entry is reused. */
    fun prefetch(context: Context, urls: List<String>, poster: Boolean = false) {
        urls.forEach { url ->
            val request = ImageRequest.Builder(context).data(url)
            if (poster) request.size(512, 768).scale(Scale.FIT)
            context.imageLoader.enqueue(request.build())
        }
    }
}

@Composable
fun PrefetchPosterWindow(window: () -> List<Entry>) {
    val context = LocalContext.current.applicationContext
    // The effect reads the latest lambda, so a new lambda doesn't restart collection.
    val currentWindow = rememberUpdatedState(window)
    LaunchedEffect(context) {
        // Posters of the non-live entries in the window, at most six distinct ones.
        snapshotFlow {
            currentWindow.value()
                .filter { it.section != Section.LIVE }
                .map { it.poster }
                .filter(String::isNotBlank)
                .distinct()
                .take(6)
        }.collectLatest { urls ->
            delay(100L)
            // Reached only if the window stays unchanged for 100 ms, because collectLatest cancels
            // this pending block whenever a new list is emitted.
            ArtworkCache.prefetch(context, urls, true)
        }
    }
}

@Composable
fun PrefetchArtwork(
    entries: List<Entry>,
    firstVisibleIndex: () -> Int = { 0 },
    skip: Int = 0,
    count: Int = 12
) {
    val context = LocalContext.current.applicationContext
    val currentFirstVisible = rememberUpdatedState(firstVisibleIndex)
    LaunchedEffect(context, entries, skip, count) {
        // Posters of up to twelve entries starting `skip` entries past the first visible one.
        snapshotFlow {
            // Clamping keeps subList in bounds. For example, first visible 8 plus skip 5 with 10
            // entries gives start 10, so the list is empty.
            val start = (currentFirstVisible.value() + skip).coerceIn(0, entries.size)
            // A count above 12 is cut to 12, and a negative count selects nothing.
            val end = minOf(start + count.coerceIn(0, 12), entries.size)
            entries.subList(start, end).map { it.poster }.filter(String::isNotBlank).distinct()
        }.collectLatest { urls ->
            delay(150L)
            ArtworkCache.prefetch(context, urls)
        }
    }
}
