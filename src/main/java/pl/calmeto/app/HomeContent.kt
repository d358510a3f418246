/*
 * Builds the home screen's scrolling list from the model's catalogs, channels and settings. These
 * inputs form one memory request. The library state starts from what the memory holds for that
 * request, then a launched effect swaps in the prepared library. The spotlight and, on TV, the
 * focused entry pick the hero. Everything is handed to homeContentItems inside a single
 * LazyColumn.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Home screen: shows the cached (or previous) home library at once, prepares a fresh one in the
// background, and lays it out as a scrolling list.
@Composable
fun HomeContent(model: TvModel) {
    val movies = model.mediaCatalog(Section.MOVIES)
    val source = model.source
    val stats = model.statsVersion
    val series = model.mediaCatalog(Section.SERIES)
    val channels = model.channels()
    val resume = model.settings.bool("resume")
    val discoverySeed = model.shuffleEpoch + model.discoverySeed
    // A new request is built only when one of these keys changes, and each later remember and
    // effect is keyed on it.
    val memoryRequest = remember(source, movies, series, channels, stats, resume, discoverySeed) {
        HomeLibraryMemory.Request(source, movies, series, channels, stats, resume, discoverySeed)
    }
    // The state is recreated per request, so the list never stays blank while preparing: it shows
    // the stored library, else the source's previous one, else an empty HomeLibrary.
    val libraryState = remember(memoryRequest) {
        mutableStateOf(
            model.homeLibraryMemory.read(memoryRequest)
                ?: model.homeLibraryMemory.previous(source)
                ?: HomeLibrary(),
        )
    }
    var library by libraryState
    // If the request changes mid-preparation, this coroutine is cancelled and restarted, so a
    // stale result never overwrites the newer state.
    LaunchedEffect(memoryRequest) {
        library = model.prepareHomeLibrary(memoryRequest)
    }
    val continuing = library.continuing
    val orderedSeries = library.series
    val homeListState = rememberLazyListState()
    // Scroll back to the top after the next frame whenever the home epoch changes.
    LaunchedEffect(model.homeEpoch) {
        // Waiting one frame lets the list take its new items before the scroll.
        withFrameNanos { }
        homeListState.scrollToItem(0)
    }
    val curated = library.suggestions
    // With no latest entry, the first suggestion for which model.finished is false is used, or
    // null if none qualifies.
    val spotlight = library.latest ?: curated.firstOrNull { !model.finished(it) }
    val tv = LocalTvMode.current
    // Focus resets to null when the source or spotlight changes.
    val focusedEntry = remember(source, spotlight) { mutableStateOf<Entry?>(null) }
    val heroEntry = if (tv) focusedEntry.value ?: spotlight else spotlight
    val visibleChannels = 6
    val recent = library.frequentChannels
    val completed = library.completed
    val related = library.related
    val rail = if (tv) Modifier.padding(horizontal = 20.dp) else Modifier
    LazyColumn(
        Modifier.fillMaxSize().testTag("mobile-home-scroll"),
        state = homeListState,
        contentPadding = if (tv) PaddingValues(top = if (heroEntry == null) 44.dp else 0.dp, bottom = 100.dp)
        else PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(if (tv) 14.dp else 18.dp),
    ) {
        homeContentItems(
            tv = tv,
            model = model,
            source = source,
            hero = heroEntry,
            continuing = continuing,
            channels = channels,
            related = related,
            suggestions = curated,
            orderedSeries = orderedSeries,
            rail = rail,
            focusedHomeEntry = focusedEntry,
            library = libraryState,
            frequent = recent,
            channelLimit = visibleChannels,
            afterWatching = completed,
        )
    }
}
