/*
 * Lays out a category page's entries in a lazy vertical grid with a fixed column count, and builds
 * a TvCategoryGridItem for each cell, which is then invoked with that cell's index. The mutable
 * states for pending, focused entry, motion direction and logical index belong to the caller and
 * are passed to every cell. A write made through one cell is therefore seen by the other cells and
 * by the caller. The same entries list is passed as both items and entries.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Grid content for the TV category screen.
 */
@Composable
private fun TvCategoryGridContent(
    columns: Int,
    state: LazyGridState,
    entries: List<Entry>,
    pendingState: MutableState<String?>,
    model: TvModel,
    selected: String?,
    contentRequester: FocusRequester,
    focusedEntry: MutableState<Entry?>,
    page: TvCategoryPage,
    pending: MutableState<String?>,
    navigation: TvMotion,
    toMenu: () -> Unit,
    menuActive: Boolean,
    windowFocused: Boolean,
    posterHeight: Dp,
    back: FocusRequester,
    motionDirection: MutableIntState,
    logicalIndex: MutableIntState,
) {
    // The caller's scroll state is also handed to each item. The grid always has exactly columns
    // cells per row, so 12 entries in 5 columns give three rows, the last with two cells.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier.fillMaxSize().testTag("tv-category-grid"),
        state = state,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Keying by favouriteKey keeps each cell's state with its entry when the list is
        // reordered. Keys must be unique in a lazy grid, and Compose throws on a duplicate
        // favouriteKey.
        itemsIndexed(entries, key = { _, entry -> entry.favouriteKey }) { index, entry ->
            TvCategoryGridItem(
                items = entries,
                entries = entries,
                pendingState = pendingState,
                model = model,
                selected = selected,
                contentRequester = contentRequester,
                focusedGridEntry = focusedEntry,
                page = page,
                pending = pending,
                navigation = navigation,
                toMenu = toMenu,
                state = state,
                menuActive = menuActive,
                windowFocused = windowFocused,
                posterHeight = posterHeight,
                columns = columns,
                back = back,
                motionDirection = motionDirection,
                logicalIndex = logicalIndex,
            ).run { invoke(index) }
        }
    }
}
