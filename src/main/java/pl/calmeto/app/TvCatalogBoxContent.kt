/*
 * Lays out the TV catalog inside a size-constrained box: either a grid of live channels split into
 * rows of liveColumns, or a vertical list of horizontal category shelves. Card, poster and row
 * sizes are first derived from the box's maxWidth, maxHeight and the font scale. Each tile writes
 * its focus into the model, focusedEntry and rowSelections, and handles D-pad key-downs itself,
 * turning vertical moves into requestLive or requestRow calls or focus on the toolbar. A tile
 * matching pendingTarget takes focus once it is placed and no menu, search edit or detail view is
 * open.
 */
package pl.calmeto.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.flow.first

/**
 * The state holders and one-element IntArrays are shared with the caller: tiles read
 * liveNavigation[0] and navigationRow[0] as the target of a move still in flight, and write
 * pendingKey, toolbarReturn, focusedEntry and rowSelections when they gain focus.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun BoxWithConstraintsScope.TvCatalogBoxContent(
    live: Boolean,
    searching: Boolean,
    showPrimeHero: Boolean,
    columns: Int,
    liveColumns: Int,
    globalSort: Boolean,
    list: LazyListState,
    filtered: List<Entry>,
    pendingTarget: MutableState<String?>,
    pendingRow: MutableIntState,
    model: TvModel,
    restoreKey: String?,
    targetRow: Int,
    contentRequester: FocusRequester,
    focusedEntry: MutableState<Entry?>,
    pendingKey: MutableState<String?>,
    rows: List<Map.Entry<String, List<Entry>>>,
    rowSelections: MutableMap<String, String>,
    rowMotion: TvMotion,
    toMenu: () -> Unit,
    preview: Boolean,
    moreKeys: Map<String, String>,
    liveNavigation: IntArray,
    navigationRow: IntArray,
    rowStates: Map<String, LazyListState>,
    menuActive: State<Boolean>,
    windowFocused: Boolean,
    toolbarReturn: MutableState<String?>,
    toolbarRequester: FocusRequester,
    editingSearch: MutableState<Boolean>,
    entries: List<Entry>,
    aim: (String?, Int) -> Unit,
    requestLive: (Int) -> Unit,
    requestRow: (Int, Int) -> Unit,
) {
    val horizontalGap = 14.dp
    val outerPadding = 16.dp
    val primeHeroCards = !live && !searching && showPrimeHero
    // Prime hero cards always use four columns, whatever columns says.
    val visibleColumns = if (primeHeroCards) 4 else columns
    // outerPadding is subtracted once and a gap sits between each pair of cards, e.g. maxWidth
    // 960dp with 5 columns gives (960 - 16 - 14 * 4) / 5 = 177.6dp.
    val itemWidth = (maxWidth - outerPadding - horizontalGap * (visibleColumns - 1)) / visibleColumns
    val channelItemWidth = (maxWidth - outerPadding - horizontalGap * (liveColumns - 1)) / liveColumns
    val fontScale = LocalDensity.current.fontScale
    // The title slot follows the font scale above a 28dp floor, e.g. fontScale 1.5 gives 19 * 1.5
    // + 8 = 36.5dp; prime hero cards have no title slot.
    val movieTitleHeight = if (primeHeroCards) 0.dp else maxOf(28.dp, 19.dp * fontScale + 8.dp)
    val movieCategoryHeight = maxOf(26.dp, 24.dp * fontScale)
    val movieContentGap = if (primeHeroCards) 12.dp else 22.dp
    // With globalSort the category line under each card is dropped entirely.
    val movieMetaHeight = if (globalSort) 0.dp else movieCategoryHeight + 4.dp
    val movieExtraHeight = movieTitleHeight + movieContentGap + movieMetaHeight
    // Prime posters are landscape (width / 1.68), the others portrait (width * 1.5), both measured
    // after a 6dp inset.
    val naturalMoviePosterHeight = if (primeHeroCards) {
        (itemWidth - 6.dp) / 1.68f
    } else {
        (itemWidth - 6.dp) * 1.5f
    }
    val naturalMovieRowHeight = naturalMoviePosterHeight + movieExtraHeight
    // The result is 1 or 2. The non-prime branch compares against a reference row of the extra
    // height plus 96dp instead of the poster-based natural height.
    val visibleRows = when {
        live -> if (maxHeight < 360.dp) 1 else 2
        primeHeroCards -> if (maxHeight < naturalMovieRowHeight * 1.5f) 1 else 2
        else -> {
            val naturalFullWidthRowHeight = movieExtraHeight + 96.dp
            if (maxHeight < naturalFullWidthRowHeight * 2 + 10.dp) 1 else 2
        }
    }
    // For non-prime shelves, when the box fits 1.5 reference rows plus a gap, a row takes
    // (maxHeight - 10dp) / 1.5 so the next row shows in part, e.g. maxHeight 540dp gives 530 / 1.5
    // ≈ 353dp.
    val constrainedMovieRowHeight = when {
        live -> (maxHeight - 10.dp * (visibleRows - 1)) / visibleRows
        primeHeroCards -> minOf(naturalMovieRowHeight, maxHeight)
        else -> {
            val naturalFullWidthRowHeight = movieExtraHeight + 96.dp
            if (maxHeight >= naturalFullWidthRowHeight * 1.5f + 10.dp) (maxHeight - 10.dp) / 1.5f else maxHeight
        }
    }
    // A row is never taller than its natural height, so a large box does not stretch posters past
    // their aspect ratio.
    val movieRowHeight = minOf(constrainedMovieRowHeight, naturalMovieRowHeight)
    // The poster gets whatever the title, gap and meta lines leave, with a 40dp floor.
    val moviePosterHeight = maxOf(movieRowHeight - movieExtraHeight, 40.dp)
    // The 16dp matches the 8dp top and bottom content padding of the live grid, and 10dp is the
    // spacing between its rows.
    val channelRowHeight = (maxHeight - 16.dp - 10.dp * (visibleRows - 1)) / visibleRows
    // Channel posters keep their aspect ratio unless the text below them would not fit.
    val channelPosterHeight = minOf(
        (channelItemWidth - 8.dp) / 1.6f,
        (channelRowHeight - 12.dp - 40.dp * fontScale - maxOf(64.dp, 54.dp * fontScale)).coerceAtLeast(40.dp),
    )

    @Composable
    fun tile(entry: Entry, index: Int, rowIndex: Int = -1) {
        // Keyed on favouriteKey so that a slot reused for another entry gets a new requester,
        // placed flag and focus flag.
        val requester = remember(entry.favouriteKey) { FocusRequester() }
        val placed = remember(entry.favouriteKey) { mutableStateOf(false) }
        var tileFocused by remember(entry.favouriteKey) { mutableStateOf(false) }
        // True only when this entry is the pending target and either it is a live tile, no row is
        // pinned (pendingRow < 0) or the pinned row is this one, so an entry shown in several
        // shelves answers only in the requested shelf.
        val requested by remember(entry.favouriteKey, pendingTarget, pendingRow, rowIndex) {
            derivedStateOf {
                pendingTarget.value == entry.favouriteKey &&
                    (rowIndex < 0 || pendingRow.intValue < 0 || pendingRow.intValue == rowIndex)
            }
        }
        val continuing = remember(entry, model.source, model.catalog, model.statsVersion, model.settings.version) {
            model.canContinue(entry)
        }
        val favourite = remember(
            entry,
            model.source,
            model.catalog,
            model.favourites,
            model.watchLists,
            model.activeListId,
        ) {
            // Live channels show whether they are in the selected watch list, and other entries
            // show favourite status.
            if (entry.section == Section.LIVE) model.isInSelectedList(entry) else model.isFavourite(entry)
        }
        val modifier = Modifier
            .focusRequester(requester)
            .then(
                if (!model.tvCategoryReturnToFilter && toolbarReturn.value == null && !searching &&
                    entry.favouriteKey == restoreKey && (rowIndex < 0 || rowIndex == targetRow)
                ) {
                    Modifier.focusRequester(contentRequester)
                } else {
                    Modifier
                }
            )
            .onFocusChanged {
                tileFocused = it.isFocused
                if (it.isFocused) {
                    focusedEntry.value = entry
                    if (pendingKey.value == entry.favouriteKey) {
                        pendingKey.value = null
                    }
                    if (rowIndex >= 0) {
                        // Adding the pair replaces any earlier shelf stored for the current
                        // section, so each section keeps one remembered shelf and one remembered
                        // entry.
                        model.catalogFocusShelf = model.catalogFocusShelf + (model.section to rows[rowIndex].key)
                    }
                    model.tvToolbarReturn = null
                    toolbarReturn.value = null
                    model.catalogFocus = model.catalogFocus + (model.section to entry.favouriteKey)
                    if (rowIndex >= 0) {
                        rowSelections[rows[rowIndex].key] = entry.favouriteKey
                    }
                }
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) {
                    false
                } else if (event.key == Key.DirectionLeft && (if (live) index % liveColumns == 0 else index == 0)) {
                    rowMotion.cancel()
                    pendingKey.value = null
                    toMenu()
                    true
                } else if (event.key == Key.DirectionRight && live &&
                    (index % liveColumns == liveColumns - 1 || index == filtered.lastIndex)
                ) {
                    true
                } else if (event.key == Key.DirectionRight && !live && preview && index == 11 &&
                    moreKeys.containsKey(rows[rowIndex].key)
                ) {
                    aim(moreKeys[rows[rowIndex].key], rowIndex)
                    true
                } else if (event.key == Key.DirectionRight && !live && index == (
                        if (preview) minOf(12, rows[rowIndex].value.size) - 1 else rows[rowIndex].value.lastIndex
                        )
                ) {
                    true
                } else if (event.key == Key.DirectionUp && live) {
                    // While a move is still in flight, navigate from its target instead of this tile.
                    val from = if (liveNavigation[0] >= 0 && (rowMotion.active || pendingKey.value != null)) {
                        liveNavigation[0]
                    } else {
                        index
                    }
                    // Indices below liveColumns sit in the first grid row, so Up leaves for the
                    // toolbar; otherwise it targets the same column one row up, e.g. from 9 with 4
                    // columns to 5.
                    if (from < liveColumns) {
                        rowMotion.cancel()
                        pendingKey.value = null
                        toolbarRequester.requestFocus()
                    } else {
                        requestLive(from - liveColumns)
                    }
                    true
                } else if (event.key == Key.DirectionDown && live) {
                    val from = if (liveNavigation[0] >= 0 && (rowMotion.active || pendingKey.value != null)) {
                        liveNavigation[0]
                    } else {
                        index
                    }
                    // The target from + liveColumns is passed on without being checked against
                    // filtered's size.
                    requestLive(from + liveColumns)
                    true
                } else if (event.key == Key.DirectionUp && !live) {
                    // Shelves use navigationRow[0] as the in-flight target in the same way; Up
                    // from row 0 moves to the toolbar, and other moves keep the tile's index
                    // within the row.
                    val from = if (navigationRow[0] >= 0 && (rowMotion.active || pendingKey.value != null)) {
                        navigationRow[0]
                    } else {
                        rowIndex
                    }
                    if (from == 0) {
                        rowMotion.cancel()
                        pendingKey.value = null
                        toolbarRequester.requestFocus()
                    } else {
                        requestRow(from - 1, index)
                    }
                    true
                } else if (event.key == Key.DirectionDown && !live) {
                    val from = if (navigationRow[0] >= 0 && (rowMotion.active || pendingKey.value != null)) {
                        navigationRow[0]
                    } else {
                        rowIndex
                    }
                    // Down passes from + 1 even from the last shelf without checking rows' size.
                    requestRow(from + 1, index)
                    true
                } else {
                    false
                }
            }
            .onGloballyPositioned { placed.value = true }
            .testTag("tv-item-${entry.favouriteKey}")
        // Once the requested tile is laid out, move focus to it on the next frame.
        LaunchedEffect(requested, menuActive.value, editingSearch.value, model.selected == null, windowFocused) {
            // The effect restarts whenever one of its keys changes, so a target set while a menu
            // or detail view was open is focused once it closes.
            if (windowFocused && requested && !menuActive.value && !editingSearch.value && model.selected == null) {
                if (!placed.value) {
                    // Suspends until the first layout pass marks the tile placed.
                    snapshotFlow { placed.value }.first { it }
                }
                withFrameNanos { }
                // If the tile already holds focus, only the pending key is cleared; runCatching
                // swallows the exception requestFocus can throw when the requester is not
                // attached.
                if (tileFocused) {
                    if (pendingKey.value == entry.favouriteKey) {
                        pendingKey.value = null
                    }
                } else {
                    runCatching { requester.requestFocus() }
                }
            }
        }
        TvEntry(
            entry,
            favourite,
            true,
            modifier.width(if (live) channelItemWidth else itemWidth),
            { model.detail(entry) },
            {
                // In the grid the second action opens channel options, and on shelves it toggles
                // the entry.
                if (live) {
                    model.channelOptions = entry
                } else {
                    model.toggle(entry)
                }
            },
            posterHeight = if (live) channelPosterHeight else moviePosterHeight,
            continuing = continuing,
            model = model,
            titleSlotHeight = if (!live && !primeHeroCards) movieTitleHeight else null,
            primeCard = primeHeroCards,
        )
    }

    if (live) {
        LazyColumn(
            Modifier.fillMaxSize().padding(bottom = 8.dp),
            list,
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The last chunk may be shorter than liveColumns. Each row is keyed by its first
            // channel, and a tile's index is its position in filtered, e.g. row 2, column 3 with 5
            // columns gives 13.
            val groups = filtered.chunked(liveColumns)
            itemsIndexed(groups, key = { _, row -> row.first().favouriteKey }) { rowNumber, row ->
                Row(
                    Modifier.height(channelRowHeight),
                    horizontalArrangement = Arrangement.spacedBy(horizontalGap),
                ) {
                    row.forEachIndexed { column, entry -> tile(entry, rowNumber * liveColumns + column) }
                }
            }
        }
    } else {
        // Posters of the row just below the visible ones, starting at that row's remembered selection.
        val visibleRowsForWindow = remember(list, visibleRows, rows, preview, columns, rowSelections) {
            {
                // remember holds a lambda rather than a list, so the window is worked out from the
                // current scroll position each time PrefetchPosterWindow calls it, e.g. first
                // visible row 3 with 2 visible rows reads row 5.
                val next = list.firstVisibleItemIndex + visibleRows
                val row = rows.getOrNull(next)
                if (row != null) {
                    // A selection that is missing from the row gives -1, which is coerced to 0 so
                    // the window starts at the first poster.
                    val first = row.value.indexOfFirst { it.favouriteKey == rowSelections[row.key] }.coerceAtLeast(0)
                    val shown = if (preview) TvCategoryPreview.shown(row.value) else row.value
                    // The start is clamped because a preview list can be shorter than the row the
                    // selection came from; the window is then empty.
                    val start = first.coerceAtMost(shown.size)
                    shown.subList(start, minOf(start + columns, shown.size))
                } else {
                    emptyList()
                }
            }
        }
        PrefetchPosterWindow(visibleRowsForWindow)
        // LocalBringIntoViewSpec is replaced by ManualTvFocus for the shelf list only.
        @Suppress("DEPRECATION")
        CompositionLocalProvider(LocalBringIntoViewSpec provides ManualTvFocus) {
            LazyColumn(
                Modifier.fillMaxSize(),
                list,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Shelves are keyed by category key; a shelf with no entry in rowStates gets a
                // freshly remembered scroll state.
                itemsIndexed(rows, key = { _, row -> row.key }) { rowIndex, row ->
                    val shown = if (preview) TvCategoryPreview.shown(row.value) else row.value
                    LazyRow(
                        Modifier.height(movieRowHeight),
                        rowStates[row.key] ?: rememberLazyListState(),
                        horizontalArrangement = Arrangement.spacedBy(horizontalGap),
                    ) {
                        // The index passed to tile is the position within shown, which is what the
                        // preview end checks in the key handler compare against.
                        itemsIndexed(shown, key = { _, entry -> entry.favouriteKey }) { index, entry ->
                            tile(entry, index, rowIndex)
                        }
                        // The card after a preview opens the whole category.
                        if (preview) moreKeys[row.key]?.let { more ->
                            item(key = more) {
                                // The more card gets the same shared focus and navigation state as
                                // the tiles, plus the shown list and rowIndex of its shelf.
                                TvCatalogItemContent(
                                    pendingTarget, more, itemWidth, moviePosterHeight, movieTitleHeight, model, restoreKey,
                                    contentRequester, pendingKey, row, rowSelections, pendingRow, shown, rowIndex, rows,
                                    globalSort, navigationRow, rowMotion, rowStates, list, entries, windowFocused, menuActive,
                                    toolbarReturn, toolbarRequester,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
