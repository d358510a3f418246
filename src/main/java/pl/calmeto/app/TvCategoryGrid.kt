/*
 * Shows a full-screen TV category page: a top bar with a back button, a title with the entry count
 * and a sort dropdown, a hero for the highlighted entry, and a fixed four-column poster grid
 * driven by D-pad callbacks. Sorting runs as a coroutine: an optional seen-time lookup on IO,
 * ordering on Default, then page.replaceOrder and a bump of model.tvCategoryFocusRequest. Grid
 * navigation keeps a logical index and a pending focus key. move() updates both and hands
 * scrolling to a TvMotion, and only the card whose key equals pending carries contentRequester.
 * The scroll position is mirrored into page.firstIndex and page.firstOffset, so a recreated grid
 * state starts where the previous one stopped.
 */
package pl.calmeto.app

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Pełnoekranowy widok kategorii. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TvCategoryGrid(
    model: TvModel,
    page: TvCategoryPage,
    contentRequester: FocusRequester,
    toMenu: () -> Unit,
    menuActive: Boolean
) {
    // Tied to this composition, so sort jobs and the TvMotion instance are cancelled when the page
    // leaves it.
    val scope = rememberCoroutineScope()
    val menuRequester = remember { FocusRequester() }
    // Read as a key of the effect at the end of the grid block; regaining window focus re-runs it.
    val hasWindowFocus = LocalWindowInfo.current.isWindowFocused
    var sortMenuOpen by remember { mutableStateOf(false) }
    // Holds the running sort so that a new choice can cancel it before starting another.
    var sortJob by remember { mutableStateOf<Job?>(null) }
    // A plain counter used only as an effect key: each increment re-runs the effect that
    // recomputes pending.
    var returnBackToGridRequest by remember { mutableIntStateOf(0) }
    val topButtonContentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)

    // Closes the dropdown first, so the menu is gone while the progress bar shows. Every call
    // starts a fresh job, even for the mode that is already active.
    fun chooseSort(mode: String) {
        sortMenuOpen = false
        // Cancelling lets the earlier job stop at its next withContext boundary rather than apply
        // its ordering after this one.
        sortJob?.cancel()
        page.busy = true
        sortJob = scope.launch {
            try {
                // The seen lookup does I/O and runs only for the "seen" mode; entries without a
                // time are read as 0 by the sorter.
                val seen = if (mode == "seen") {
                    withContext(Dispatchers.IO) { seenTimes(page, model) }
                } else emptyMap()
                // Ordering runs on Default to keep a long list off the main thread. The result is
                // applied back on the scope's dispatcher.
                val ordered = withContext(Dispatchers.Default) { orderEntries(page, mode, seen) }
                // If the job is cancelled or fails before this line, the old order and focus
                // request stay unchanged.
                page.replaceOrder(ordered, mode)
                model.tvCategoryFocusRequest++
            } finally {
                // Runs on success, failure and cancellation alike, so busy is cleared on every
                // exit path.
                page.busy = false
            }
        }
    }

    // The preview handler on the whole column sees Menu key presses before any card does. It
    // consumes the press and moves focus to the back button.
    Column(
        modifier = Modifier.fillMaxSize().onPreviewKeyEvent { event ->
            if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_MENU) {
                // Only KeyDown is consumed here; the matching KeyUp passes through.
                menuRequester.requestFocus()
                true
            } else {
                false
            }
        }.testTag("tv-full-category"),
    ) {
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // When the page is empty, the back button also carries contentRequester, so requests
            // to focus the content land on it.
            OutlinedButton(
                onClick = model::closeTvCategory,
                modifier = Modifier
                    .height(32.dp)
                    .focusRequester(menuRequester)
                    .then(if (page.entries.isEmpty()) Modifier.focusRequester(contentRequester) else Modifier)
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
                            // Down is consumed instead of letting default focus search pick a
                            // card. The counter re-runs the pending-reset effect, which then
                            // decides which card gets contentRequester.
                            returnBackToGridRequest++
                            true
                        } else {
                            false
                        }
                    }
                    .focusOutline()
                    .testTag("tv-category-back"),
                contentPadding = topButtonContentPadding,
            ) { Text("‹ Menu", fontSize = 13.sp) }
            // weight(1f) gives the title all remaining width, which keeps the sort button at the
            // right edge. Long names are cut to one line.
            Text("${page.category} · ${page.entries.size}", fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).testTag("tv-full-category-title"))
            Box(contentAlignment = Alignment.TopStart) {
                // Clicks are ignored while busy. The label is the one paired with page.sort in
                // CatalogSort.options, or the fallback text when no pair matches.
                OutlinedButton(
                    onClick = { if (!page.busy) sortMenuOpen = true },
                    modifier = Modifier.height(32.dp).focusOutline().testTag("tv-category-sort"),
                    contentPadding = topButtonContentPadding,
                ) { Text(CatalogSort.options.firstOrNull { it.first == page.sort }?.second ?: "Sortuj", fontSize = 13.sp) }
                // Each option is a (mode, label) pair, and the mode string is what chooseSort and
                // the seen check compare against.
                DropdownMenu(sortMenuOpen, { sortMenuOpen = false }) {
                    CatalogSort.options.forEach { (option, label) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            enabled = !page.busy,
                            onClick = { chooseSort(option) },
                        )
                    }
                }
            }
        }
        // Shown for the whole time page.busy is true, which includes the seen lookup and the
        // ordering.
        if (page.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (page.entries.isEmpty()) {
            Text("Brak tytułów w tej kategorii przy obecnych filtrach.", modifier = Modifier.padding(16.dp))
            // Keyed by page, so it runs once per page. Waiting one frame lets the back button's
            // focusRequester attach before focus is requested.
            LaunchedEffect(page) {
                withFrameNanos {}
                menuRequester.requestFocus()
            }
        } else key(page.revision) {
            // This block sits inside key(page.revision), so a new revision drops all state
            // remembered here. The hero starts on the entry matching page.focusKey, or else the
            // first entry.
            var wideMenuFocused by remember(page) { mutableStateOf(page.entries.firstOrNull { it.favouriteKey == page.focusKey } ?: page.entries.firstOrNull()) }
            // first() cannot fail here because this branch runs only for a non-empty list.
            val hero = wideMenuFocused ?: page.entries.first()
            PrimeTvHero(hero, model, Modifier.fillMaxWidth().height(230.dp).padding(bottom = 6.dp))
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                // Stałe 4 kolumny; wysokość plakatu wynika z szerokości kolumny.
                val columns = 4
                // 16dp is the grid's 8dp padding on both sides, and there are three 14dp gaps.
                // With maxWidth 960dp: (960 - 16 - 42) / 4 = 225.5dp per item, and the poster
                // height is (225.5 - 6) / 1.68 ≈ 130.7dp.
                val itemWidth = (maxWidth - 16.dp - 14.dp * (columns - 1)) / columns
                val posterHeight = (itemWidth - 6.dp) / 1.68f
                // Restores the scroll position saved by the collector below. It is rebuilt only
                // when page changes.
                val gridState = remember(page) { LazyGridState(page.firstIndex, page.firstOffset) }
                // The saved focusKey is used only if it still exists after filtering or sorting;
                // otherwise the first entry is used.
                val gridKey = page.focusKey?.takeIf { key -> page.entries.any { it.favouriteKey == key } } ?: page.entries.first().favouriteKey
                // pending is the key of the one card that carries contentRequester, so changing it
                // moves where a content focus request lands.
                val desiredFocusKey = remember(page) { mutableStateOf(gridKey) }
                var pending by desiredFocusKey
                // Scroll work is passed to scrollFlow.submit, and the instance is cancelled when
                // this block is disposed.
                val scrollFlow = remember(scope) { TvMotion(scope) }
                DisposableEffect(scrollFlow) { onDispose { scrollFlow.cancel() } }
                // Kolejny ruch liczony jest od logicznego indeksu podświetlenia,
                // nie od aktualnego focusu Compose.
                var gridFocusIndex by remember { mutableIntStateOf(page.entries.indexOfFirst { it.favouriteKey == gridKey }.coerceAtLeast(0)) }
                var motionDirection by remember { mutableIntStateOf(-1) }
                // Re-keyed when the menu state or the overlay state changes. Values emitted while
                // the grid is inactive or a selection is open are dropped.
                LaunchedEffect(menuActive, model.selected != null) {
                    snapshotFlow { Triple(menuActive, pending, model.selected != null) }.collect { (active, focusKey, overlayOpen) ->
                        if (!active || overlayOpen) return@collect
                        scrollFlow.submit { pending = focusKey }
                    }
                }
                val entries = page.entries
                // Every scroll change is written back to page, so the next LazyGridState for this
                // page resumes at the same item and offset.
                LaunchedEffect(page, gridState) {
                    snapshotFlow { gridState.firstVisibleItemIndex to gridState.firstVisibleItemScrollOffset }.collect { (index, offset) ->
                        page.firstIndex = index
                        page.firstOffset = offset
                    }
                }
                // Prefetches the row two below the first visible row. Example with 4 columns and
                // first visible index 9: 9 / 4 = 2, so start = (2 + 2) * 4 = 16 and entries 16..19
                // are prefetched. The list is empty once start passes the end.
                PrefetchPosterWindow {
                    val start = (gridState.firstVisibleItemIndex / columns + 2) * columns
                    if (start >= entries.size) emptyList() else entries.subList(start, minOf(start + columns, entries.size))
                }

                fun move(index: Int) {
                    // Out-of-range targets are ignored, such as Right on the last entry or Down
                    // with no item below. The key callbacks still return true, so the press is
                    // consumed.
                    if (index !in entries.indices) return
                    gridFocusIndex = index
                    scrollFlow.submit {
                        pending = entries[index].favouriteKey
                        val layout = gridState.layoutInfo
                        // With nothing laid out yet there is no reference tile, so the scroll is
                        // skipped; the index and pending are already updated.
                        val anchor = layout.visibleItemsInfo.firstOrNull() ?: return@submit
                        // Wiersz spoza viewportu szacowany jest liniowo od pierwszego widocznego kafelka.
                        val real = layout.visibleItemsInfo.firstOrNull { it.index == index }
                        // Rows off screen are estimated from the first visible tile. Example:
                        // anchor index 8 at y = -40 with height 200 and spacing 14, target index
                        // 21: rows 5 - 2 = 3, so top = -40 + 3 * 214 = 602 px.
                        val top = real?.offset?.y
                            ?: (anchor.offset.y + (index / columns - anchor.index / columns) * (anchor.size.height + layout.mainAxisItemSpacing))
                        val bottom = (real?.size?.height ?: anchor.size.height) + top
                        // This is the smallest scroll that brings the whole row into the viewport:
                        // negative when the row is above it, positive when below, zero when it
                        // already fits.
                        val delta = when {
                            top < layout.viewportStartOffset -> top - layout.viewportStartOffset
                            bottom > layout.viewportEndOffset -> bottom - layout.viewportEndOffset
                            else -> 0
                        }
                        if (delta != 0) {
                            // While scrollFlow.repeating is set, the grid jumps at once; otherwise
                            // it animates linearly over 150 ms.
                            if (scrollFlow.repeating) gridState.scrollBy(delta.toFloat())
                            else gridState.animateScrollBy(delta.toFloat(), animationSpec = tween(durationMillis = 150, easing = LinearEasing))
                        }
                    }
                }

                // ManualTvFocus zastępuje domyślne przewijanie do focusu; siatkę przewija move().
                CompositionLocalProvider(LocalBringIntoViewSpec provides ManualTvFocus) {
                    // LocalBringIntoViewSpec is set to ManualTvFocus around the grid, so focus
                    // changes do not scroll the grid on their own.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(columns),
                        state = gridState,
                        modifier = Modifier.fillMaxSize().padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Items are keyed by favouriteKey, which therefore must be unique within
                        // entries. Left in the first column hands off to toMenu, and Up in the
                        // first row goes to the back button.
                        itemsIndexed(entries, key = { _, entry -> entry.favouriteKey }) { index, entry ->
                            PosterCard(
                                entry = entry,
                                click = { model.detail(entry) },
                                height = posterHeight,
                                modifier = Modifier
                                    .then(if (entry.favouriteKey == pending) Modifier.focusRequester(contentRequester) else Modifier)
                                    .onFocusChanged { state ->
                                        if (state.isFocused) {
                                            // Runs for any focus gain, including one from a focus
                                            // request, so the hero, the logical index and pending
                                            // follow the focused card.
                                            wideMenuFocused = entry
                                            gridFocusIndex = index
                                            pending = entry.favouriteKey
                                        }
                                    }
                                    .testTag("vod-${entry.favouriteKey}"),
                                onMoveLeft = {
                                    if (gridFocusIndex % columns == 0) toMenu() else move(gridFocusIndex - 1)
                                    true
                                },
                                onMoveRight = { move(gridFocusIndex + 1); true },
                                onMoveUp = {
                                    if (gridFocusIndex < columns) menuRequester.requestFocus() else move(gridFocusIndex - columns)
                                    true
                                },
                                onMoveDown = { move(gridFocusIndex + columns); true },
                            )
                        }
                    }
                }
                // Re-runs when the overlay closes, the menu state or window focus changes, or Down
                // is pressed on the back button.
                LaunchedEffect(model.selected == null, menuActive, hasWindowFocus, returnBackToGridRequest) {
                    if (!menuActive || model.selected != null || !hasWindowFocus) return@LaunchedEffect
                    // This points pending back at the saved focusKey, or the first entry when that
                    // key is gone. The card with that key then carries contentRequester.
                    pending = page.focusKey?.takeIf { key -> entries.any { it.favouriteKey == key } } ?: entries.first().favouriteKey
                }
            }
        }
    }
}
