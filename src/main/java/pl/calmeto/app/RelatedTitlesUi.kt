/*
 * Builds the related-titles section of a title's detail screen. rememberRelatedTitles first shows
 * whatever relatedTitlesMemory.peek returns for the entry, then replaces it with a result ranked
 * on Dispatchers.Default. RelatedTitlesButton shows a progress bar while loading and an optional
 * note when nothing matched. Otherwise it shows a button, up to two preview rails (parts, then
 * similar) and a near-full-screen dialog the button opens. RelatedRail places entries in a LazyRow
 * with artwork prefetch, and RelatedRailItem draws a TV or mobile card. On TV, focus is moved
 * explicitly between the button, the first preview card and the dialog.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberRelatedTitles(model: TvModel, entry: Entry?): RelatedTitles {
    // The catalogs, source key and stats version are read here so they can key both the remember
    // and the effect below; a change to any of them seeds the state again and restarts the load.
    val movies = model.mediaCatalog(Section.MOVIES)
    val series = model.mediaCatalog(Section.SERIES)
    val sourceKey = model.source?.sourceKey
    val stats = model.statsVersion
    // Start from the cached result, if any, until the background load finishes.
    var related by remember(entry?.favouriteKey, movies, series, sourceKey, stats) {
        // With no entry, or nothing returned by peek, this falls back to an empty RelatedTitles
        // whose loading flag is set only when there is an entry, so a null entry never shows the
        // spinner.
        mutableStateOf(
            entry?.let { model.relatedTitlesMemory.peek(sourceKey, it, movies, series) }?.let(model::rankRelated)
                ?: RelatedTitles(loading = entry != null),
        )
    }
    // These keys include displayTitle, year and category, which the remember above does not use. A
    // change to only those restarts the load but keeps the current result visible until the new
    // one is assigned.
    LaunchedEffect(
        entry?.favouriteKey,
        entry?.displayTitle,
        entry?.year,
        entry?.category,
        movies,
        series,
        sourceKey,
        stats,
    ) {
        related = if (entry == null) {
            RelatedTitles()
        } else {
            // Ranking runs off the main thread. If a key change cancels this effect while it runs,
            // withContext throws on resume, so a stale result is never assigned.
            withContext(Dispatchers.Default) { loadRelatedTitles(model, sourceKey, entry, movies, series) }
        }
    }
    return related
}

@Composable
fun RelatedTitlesButton(
    model: TvModel,
    entry: Entry,
    modifier: Modifier = Modifier,
    showEmpty: Boolean = false,
    previews: Boolean = true,
    compact: Boolean = false,
) {
    val related = rememberRelatedTitles(model, entry)
    // While loading, only the heading and an indeterminate bar are drawn, and the function returns
    // before any focus requesters or dialog state are created.
    if (related.loading) {
        Column(
            Modifier
                .fillMaxWidth()
                .testTag("detail-related-loading"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Podobne", style = MaterialTheme.typography.titleMedium)
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        return
    }
    // An empty result draws nothing unless showEmpty asks for the explanatory text.
    if (related.isEmpty) {
        if (showEmpty) {
            Text(
                "Brak pasujących propozycji w zapisanej bibliotece.",
                Modifier.testTag("detail-related-empty"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        return
    }

    val tv = LocalTvMode.current
    // Keyed on favouriteKey, so moving to another title resets the dialog to closed.
    val open = remember(entry.favouriteKey) { mutableStateOf(false) }
    val related_button = remember { FocusRequester() }
    val firstPreview = remember { FocusRequester() }
    // Remembered per model so both rails receive the same lambda instance across recompositions.
    val openEntry = remember(model) { { target: Entry -> model.openRelated(target) } }
    Column(
        Modifier.fillMaxWidth().testTag("detail-related-section"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedButton(
            onClick = { open.value = true },
            modifier = modifier
                .focusRequester(related_button)
                .focusProperties {
                    // Down from the button goes to the first preview card only when previews are
                    // drawn.
                    if (previews) down = firstPreview
                }
                .focusOutline()
                .testTag("detail-related"),
        ) { Text("Podobne") }
        // The parts rail comes first and receives firstPreview, so the button's down target lands
        // on its first card.
        if (previews && related.parts.isNotEmpty()) {
            RelatedRail(
                "Pozostałe części",
                related.parts,
                model,
                openEntry,
                "parts",
                firstPreview,
                related_button,
                compact = compact,
            )
        }
        // firstPreview goes to this rail only when there is no parts rail, so the requester is
        // attached to exactly one card.
        if (previews && related.similar.isNotEmpty()) {
            RelatedRail(
                "Podobne",
                related.similar,
                model,
                openEntry,
                "similar",
                firstPreview.takeIf { related.parts.isEmpty() },
                related_button,
                compact = compact,
            )
        }
    }
    // The dialog is composed only while open is true; dismissing it sets the flag back and removes
    // it.
    if (!open.value) return
    Dialog(
        onDismissRequest = {
            open.value = false
            // On TV, give focus back to the button that opened the dialog.
            if (tv) runCatching { related_button.requestFocus() }
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // These requesters are created inside the dialog, so each opening gets fresh ones tied to
        // the dialog's own content.
        val dialogFocus = remember { FocusRequester() }
        val closeButton = remember { FocusRequester() }
        Surface(
            Modifier
                .fillMaxWidth(0.94f)
                .fillMaxHeight(0.9f),
            color = MaterialTheme.colorScheme.background,
        ) {
            RelatedTitlesDialogContent(
                tv = tv,
                related = related,
                open = open,
                dialogFocus = dialogFocus,
                model = model,
                relatedButton = related_button,
                closeButton = closeButton,
                entry = entry,
            )
        }
        // Keyed on Unit, so this runs once each time the dialog enters composition.
        LaunchedEffect(Unit) {
            requestInitialFocus(tv = tv, requester = dialogFocus)
        }
    }
}

@Composable
fun RelatedRail(
    label: String,
    entries: List<Entry>,
    model: TvModel,
    select: (Entry) -> Unit,
    kind: String,
    first: FocusRequester? = null,
    parentFocus: FocusRequester? = null,
    compact: Boolean = false,
    nextFocus: FocusRequester? = null,
    restoreOnOpen: Boolean = false,
    restoreFocus: FocusRequester? = null,
) {
    val state = rememberLazyListState()
    val tv = LocalTvMode.current
    // Short cards are used only on TV, when compact is set or the screen is under 460dp tall. For
    // example, a 400dp-high TV screen gets 96dp-wide cards with 144dp posters, while a 540dp one
    // gets 132dp cards.
    val shortPreview = tv && (compact || LocalConfiguration.current.screenHeightDp < 460)
    // The first visible index is passed as a lambda, so PrefetchArtwork reads the current scroll
    // position whenever it calls it.
    PrefetchArtwork(entries, { state.firstVisibleItemIndex }, 2, 2)
    Column(
        Modifier
            .fillMaxWidth()
            .testTag("detail-preview-$kind"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            label,
            fontSize = if (tv) 18.sp else 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        LazyRow(
            state = state,
            contentPadding = PaddingValues(4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Items are keyed by favouriteKey, so each card keeps its identity when the list
            // changes; LazyRow does not accept two entries with the same key.
            itemsIndexed(entries, key = { _, item -> item.favouriteKey }) { index, item ->
                RelatedRailItem(
                    index = index,
                    item = item,
                    entries = entries,
                    shortPreview = shortPreview,
                    tv = tv,
                    firstItem = first,
                    parent = parentFocus,
                    upFocus = nextFocus,
                    model = model,
                    // Focus moves to restoreFocus before the title opens, so it is not left on the rail.
                    select = if (restoreOnOpen) ({ target: Entry -> runCatching { restoreFocus?.requestFocus() }; select(target) }) else select,
                )
            }
        }
    }
}

/**
 * The same rankRelated step is applied to the cached peek result, so cached and freshly found
 * results are ordered the same way.
 */
private fun loadRelatedTitles(
    model: TvModel,
    sourceKey: String?,
    entry: Entry,
    movies: List<Entry>,
    series: List<Entry>,
): RelatedTitles = model.rankRelated(model.relatedTitlesMemory.find(sourceKey, entry, movies, series))

@Composable
private fun RelatedTitlesDialogContent(
    tv: Boolean,
    related: RelatedTitles,
    open: MutableState<Boolean>,
    dialogFocus: FocusRequester,
    model: TvModel,
    relatedButton: FocusRequester,
    closeButton: FocusRequester,
    entry: Entry,
) {
    // dialogFocus sits on the first poster and closeButton on the back button above the grid.
    BoxWithConstraints(Modifier.fillMaxSize().padding(if (tv) 32.dp else 16.dp)) {
        // RelatedTitlesBoxContent returns a function that is invoked with this box's scope, giving
        // it the box's constraints.
        RelatedTitlesBoxContent(tv, related, open, closeButton, model, relatedButton, dialogFocus, entry)(this)
    }
}

/** On TV, focuses [requester] one frame after the dialog opens; a touch screen keeps no focus. */
private suspend fun requestInitialFocus(tv: Boolean, requester: FocusRequester) {
    // On touch screens the dialog is left without any focused element.
    if (!tv) return
    // Waiting one frame lets the dialog content compose and attach the requester first;
    // runCatching swallows the exception requestFocus throws if it is still not attached.
    withFrameNanos { }
    runCatching { requester.requestFocus() }
}

@Composable
private fun RelatedRailItem(
    index: Int,
    item: Entry,
    entries: List<Entry>,
    shortPreview: Boolean,
    tv: Boolean,
    firstItem: FocusRequester?,
    parent: FocusRequester?,
    upFocus: FocusRequester?,
    model: TvModel,
    select: (Entry) -> Unit,
) {
    val modifier = Modifier
        .width(if (shortPreview) 96.dp else 132.dp)
        .let { if (index == 0 && firstItem != null) it.focusRequester(firstItem) else it }
        .focusProperties {
            // Up leaves the rail for upFocus when given, else for the control that owns the rail;
            // the last card keeps focus instead of jumping out sideways.
            (upFocus ?: parent)?.let { up = it }
            // Cancel makes right on the last card a no-op rather than moving focus outside the
            // row.
            if (index == entries.lastIndex) right = FocusRequester.Cancel
        }
        .testTag("related-rail-${item.favouriteKey}")
    // TV cards get the favourite state, a toggle action and a continue flag from the model;
    // posterHeight stays null unless short previews are in use.
    if (tv) {
        TvEntry(
            item,
            model.isFavourite(item),
            true,
            modifier,
            { select(item) },
            { model.toggle(item) },
            posterHeight = if (shortPreview) 144.dp else null,
            continuing = model.canContinue(item),
            model = model,
        )
    } else {
        // On touch devices the card only opens the title; no favourite toggle is wired here.
        MobilePoster(item, model, modifier, { select(item) })
    }
}
