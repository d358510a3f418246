/*
 * Draws one poster tile of a TV category grid and handles its focus and arrow-key navigation. The
 * grid calls the class's invoke for each index. invoke wires the tile to a focus handler and a key
 * handler and renders it through TvEntry. A key press does not move focus directly: it updates the
 * shared logicalIndex and then, through navigation.submit, sets pending to the target's key. The
 * target tile's LaunchedEffect then claims focus once it is laid out, and the focus handler
 * records it as the page's focused entry.
 */
package pl.calmeto.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp

/**
 * Holds the grid-wide shared state that every tile reads and writes: pending focus key, focused
 * entry, logical index, motion direction and the focus requesters.
 */
class TvCategoryGridItem(
    private val items: List<Entry>,
    private val pendingState: MutableState<String?>,
    private val model: TvModel,
    private val selected: String?,
    private val contentRequester: FocusRequester,
    private val focusedGridEntry: MutableState<Entry?>,
    private val page: TvCategoryPage,
    private val pending: MutableState<String?>,
    private val navigation: TvMotion,
    private val toMenu: () -> Unit,
    private val entries: List<Entry>,
    private val state: LazyGridState,
    private val menuActive: Boolean,
    private val windowFocused: Boolean,
    private val posterHeight: Dp,
    private val columns: Int,
    private val back: FocusRequester,
    private val motionDirection: MutableIntState,
    private val logicalIndex: MutableIntState
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val entry = items[index]
        // Keyed on favouriteKey, so if a different entry lands at this index, its tile gets a
        // fresh requester.
        val itemRequester = remember(entry.favouriteKey) { FocusRequester() }
        // Set on the first layout and never reset, so the effect below waits until the tile has
        // been laid out at least once.
        var placed by remember { mutableStateOf(false) }
        var gridFocused by remember { mutableStateOf(false) }
        val requested by remember(entry.favouriteKey, pendingState) {
            derivedStateOf { pendingState.value == entry.favouriteKey }
        }
        // Recomputed only when statsVersion or the entry changes, not on every recomposition.
        val continueState = remember(model.statsVersion, entry) { model.canContinue(entry) }
        val favouriteState = remember(model.watchLists, entry, model.favourites) { model.isFavourite(entry) }
        val modifier = Modifier
            .focusRequester(itemRequester)
            .then(if (entry.favouriteKey == selected) Modifier.focusRequester(contentRequester) else Modifier)
            .onGloballyPositioned(remember { { _: LayoutCoordinates -> placed = true } })
            .onFocusChanged(remember(focusedGridEntry, entry, page, pending) {
                focusChangedHandler(
                    entry = entry,
                    page = page,
                    onGridFocus = { gridFocused = it },
                    focusedGridEntry = focusedGridEntry,
                    pending = pending
                )
            })
            .onPreviewKeyEvent(remember(navigation, pending, index, toMenu, entries, state, columns) {
                previewKeyHandler(navigation, index, columns, toMenu, entries, back, motionDirection, pending, logicalIndex, state)
            })
            .testTag("tv-grid-item-${entry.favouriteKey}")
        // Move focus to this tile once it has been requested and laid out, unless the menu or a detail view is open
        LaunchedEffect(requested, placed, menuActive, model.selected == null, windowFocused) {
            if (requested && placed && !menuActive && model.selected == null && windowFocused) {
                // Clearing pending marks the request as handled before focus is taken.
                pending.value = null
                itemRequester.requestFocus()
                gridFocused = true
            }
        }
        TvEntry(
            entry = entry,
            favourite = favouriteState,
            poster = true,
            modifier = modifier,
            open = { model.detail(entry) },
            toggle = { model.toggle(entry) },
            posterHeight = posterHeight,
            continuing = continueState,
            model = model,
        )
    }
}

/** Focus on a grid tile makes it the page's focus and the hero's entry. */
private fun focusChangedHandler(
    entry: Entry,
    page: TvCategoryPage,
    onGridFocus: (Boolean) -> Unit,
    focusedGridEntry: MutableState<Entry?>,
    pending: MutableState<String?>,
): (FocusState) -> Unit = { state ->
    onGridFocus(state.isFocused)
    if (state.isFocused) {
        // The tile now records itself as the grid's focused entry and the page's focus key.
        focusedGridEntry.value = entry
        page.focusKey = entry.favouriteKey
        // Clears pending only if it targeted this tile, so a queued move aimed at another tile is
        // left in place.
        if (pending.value == entry.favouriteKey) pending.value = null
    }
}

/**
 * Arrow keys move the logical index one tile or one row; Left from the first column opens the
 * menu and Up from the first row goes back. A move still in flight counts from its target.
 */
private fun previewKeyHandler(
    navigation: TvMotion,
    index: Int,
    columns: Int,
    toMenu: () -> Unit,
    entries: List<Entry>,
    back: FocusRequester,
    motionDirection: MutableIntState,
    pending: MutableState<String?>,
    logicalIndex: MutableIntState,
    state: LazyGridState,
): (KeyEvent) -> Boolean = handler@{ event ->
    if (event.type == KeyEventType.KeyUp) navigation.release()
    if (event.type != KeyEventType.KeyDown) return@handler false
    // While a move is queued or pending, this tile's own index lags behind the real position. With
    // four columns, two quick Right presses from index 5 give targets 6 and then 7, not 6 twice.
    val from = if (navigation.active || pending.value != null) logicalIndex.intValue else index
    // Left, Right, Up and Down map to 0 to 3. Any other key gives -1, falls to else and is not
    // consumed.
    val direction = listOf(Key.DirectionLeft, Key.DirectionRight, Key.DirectionUp, Key.DirectionDown).indexOf(event.key)
    val target = when (direction) {
        // With four columns, Left from index 4 opens the menu (4 % 4 == 0), while Left from index
        // 5 targets 4.
        0 -> if (from % columns == 0) -1.also { toMenu() } else from - 1
        1 -> from + 1
        2 -> if (from < columns) -1.also { back.requestFocus() } else from - columns
        3 -> from + columns
        else -> return@handler false
    }
    // Consumes the key without moving for the -1 menu and back cases, and for overruns. For
    // example, Down from index 9 of 10 entries with four columns gives 13, which is out of range.
    if (target !in entries.indices) return@handler true
    // A reversed direction drops the queued move.
    if (motionDirection.intValue != direction) navigation.cancel()
    motionDirection.intValue = direction
    // Passes the held key's repeat count to navigation.
    navigation.keyDown(event.nativeKeyEvent.repeatCount)
    // logicalIndex updates at once, so further presses chain from the target before focus arrives.
    logicalIndex.intValue = target
    navigation.submit {
        // Scrolls only when the target is not among the visible items. Setting pending then lets
        // the target tile's effect take focus once that tile is placed.
        if (state.layoutInfo.visibleItemsInfo.none { it.index == target }) state.scrollToItem(target)
        pending.value = entries[target].favouriteKey
    }
    true
}
