/*
 * Draws one category rail as a full-width horizontal LazyRow and leaves the building of its items
 * to tvCategoryRailItems. The scroll position lives in the caller's LazyListState, so this
 * function keeps no state of its own. Focus, pending-target, toolbar and search-editing values
 * arrive as MutableState holders owned by the caller, and any writes through them reach the caller
 * and whatever else shares those holders. The rail object is handed to the railFocus modifier, and
 * the row index goes into a test tag.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Every parameter except rail and horizontal goes unchanged to tvCategoryRailItems. The one
 * exception is toolbarReturnState, which is passed as toolbarState. Because of this, a new item
 * input needs a parameter here and an argument in the call below.
 */
@Composable
private fun TvCategoryRailContent(
    rail: RailFocus,
    rowIndex: Int,
    horizontal: LazyListState,
    shown: List<Entry>,
    pendingTarget: MutableState<String?>,
    pendingRow: MutableIntState,
    model: TvModel,
    searching: Boolean,
    restoreKey: String?,
    targetRow: Int,
    contentRequester: FocusRequester,
    focusedEntryState: MutableState<Entry?>,
    pendingKeyState: MutableState<String?>,
    rows: List<Map.Entry<String, List<Entry>>>,
    rowSelections: Map<String, String?>,
    live: Boolean,
    liveColumns: Int,
    rowMotion: TvMotion,
    toMenu: () -> Unit,
    filtered: List<Entry>,
    preview: Boolean,
    moreKeys: Map<String, String>,
    liveNavigation: IntArray,
    list: LazyListState,
    navigationRow: IntArray,
    globalSort: Boolean,
    rowStates: Map<String, LazyListState>,
    menuActiveState: State<Boolean>,
    windowFocused: Boolean,
    channelWidth: Float,
    posterWidth: Float,
    channelPosterHeight: Float,
    posterHeight: Float,
    primeCards: Boolean,
    titleHeight: Float,
    more: String,
    row: Map.Entry<String, List<Entry>>,
    entries: List<Entry>,
    toolbarReturnState: MutableState<String?>,
    toolbarRequester: FocusRequester,
    editingSearchState: MutableState<Boolean>,
) {
    // The tag embeds rowIndex, so row 3 becomes tv-category-rail-3, and each rail can be found in
    // UI tests only while row indices stay distinct. The 10.dp and 8.dp padding is inside the
    // scrolled content, and 14.dp separates neighbouring items.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .railFocus(rail)
            .testTag("tv-category-rail-$rowIndex"),
        state = horizontal,
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Runs inside the LazyRow's LazyListScope, so the items tvCategoryRailItems declares
        // become this row's lazily laid-out children. Scrolling is read and written through the
        // horizontal state passed in above.
        tvCategoryRailItems(
            shown = shown,
            more = more,
            rowIndex = rowIndex,
            pendingTarget = pendingTarget,
            pendingRow = pendingRow,
            model = model,
            searching = searching,
            restoreKey = restoreKey,
            targetRow = targetRow,
            contentRequester = contentRequester,
            focusedEntryState = focusedEntryState,
            pendingKeyState = pendingKeyState,
            rows = rows,
            rowSelections = rowSelections,
            live = live,
            liveColumns = liveColumns,
            rowMotion = rowMotion,
            toMenu = toMenu,
            filtered = filtered,
            preview = preview,
            moreKeys = moreKeys,
            liveNavigation = liveNavigation,
            list = list,
            navigationRow = navigationRow,
            globalSort = globalSort,
            rowStates = rowStates,
            windowFocused = windowFocused,
            menuActiveState = menuActiveState,
            channelWidth = channelWidth,
            posterWidth = posterWidth,
            channelPosterHeight = channelPosterHeight,
            posterHeight = posterHeight,
            primeCards = primeCards,
            titleHeight = titleHeight,
            toolbarState = toolbarReturnState,
            toolbarRequester = toolbarRequester,
            editingSearchState = editingSearchState,
            row = row,
            entries = entries,
        )
    }
}
