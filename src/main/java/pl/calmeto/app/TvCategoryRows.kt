/*
 * Renders a lazily built vertical list of category rows and hands each row to MediaRow with its
 * title, its entries and the row states they share. Most parameters pass straight through. For
 * each row the code picks live or poster sizing, column count and profile strings, and limits
 * shared navigation data to the row at the current index. Pending jumps are tracked through
 * pendingRow, navigationRow and pendingTarget: a row gets a restore index only while it is the
 * pending row, and it clears the target when MediaRow reports the jump as handled. Edge callbacks
 * move focus to the menu from the first row and to the toolbar when a row cannot move sideways.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * When live is true, columns, width, media height and both profile strings switch to channel
 * values. Otherwise primeCards chooses between the asset/prime and poster variants.
 */
@Composable
private fun TvCategoryRows(
    listState: LazyListState,
    rows: List<Map.Entry<String, List<Entry>>>,
    preview: Boolean,
    moreKeys: Map<String, String>,
    restoreKey: String,
    rowStates: Map<String, LazyListState>,
    columns: Int,
    rowHeight: Dp,
    globalSort: Boolean,
    pendingTarget: MutableState<String?>,
    pendingRow: MutableIntState,
    model: TvModel,
    searching: Boolean,
    targetRow: Int,
    contentRequester: FocusRequester,
    focusedEntry: MutableState<Entry?>,
    pendingKey: MutableState<String?>,
    rowSelections: Map<String, String>,
    live: Boolean,
    liveColumns: Int,
    rowMotion: TvMotion,
    toMenu: () -> Unit,
    filtered: List<Entry>,
    liveNavigation: IntArray,
    navigationRow: IntArray,
    menuActive: State<Boolean>,
    windowFocused: Boolean,
    channelWidth: Dp,
    posterWidth: Dp,
    channelPosterHeight: Dp,
    posterHeight: Dp,
    primeCards: Boolean,
    titleHeight: Dp,
    entries: List<Entry>,
    toolbarReturn: MutableState<String?>,
    toolbarRequester: FocusRequester,
    editingSearch: MutableState<Boolean>,
) {
    // Rows sit 10dp apart with no outer padding, and the test tag lets UI tests find this list.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("tv-category-rows"),
        state = listState,
        contentPadding = PaddingValues(0.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Keying items by category title keeps each row's remembered state with its category when
        // rows are reordered or filtered. Titles must be unique, because LazyColumn throws on
        // duplicate keys.
        itemsIndexed(rows, key = { _, row -> row.key }) { index, row ->
            // Index to restore inside this row while a pending jump targets it.
            val pendingIndex by remember(pendingRow, navigationRow, index) {
                // derivedStateOf reads pendingRow, so a row recomposes only when its computed
                // index changes, not on every change of pendingRow.
                derivedStateOf {
                    // For example, with pendingRow at 2 and navigationRow [0, 5, 3], row 2 gets 3
                    // and every other row gets -1. An index past the end of the array also yields
                    // -1, which means there is nothing to restore.
                    if (pendingRow.intValue == index) navigationRow.getOrElse(index) { -1 } else -1
                }
            }
            // The restore index is passed only while searching or while pendingTarget is set, so a
            // leftover pendingRow does not move focus at other times. embedded is true only for
            // the first live row, while the menu is inactive and the list is scrolled exactly to
            // its top. When a row handles a jump and is not targetRow, it resets pendingRow to -1;
            // the target row keeps its value.
            MediaRow(
                title = row.key,
                entries = row.value,
                isPreview = preview,
                moreRequested = row.key in moreKeys,
                listKey = row.key,
                restoreKey = restoreKey,
                rowStates = rowStates,
                rowHeight = rowHeight,
                globalSort = globalSort,
                pendingIndex = if (searching || pendingTarget.value != null) pendingIndex else -1,
                onPendingHandled = {
                    pendingTarget.value = null
                    if (index != targetRow) pendingRow.intValue = -1
                },
                contentFocusRequester = contentRequester,
                onFocused = { entry -> focusedEntry.value = entry },
                embedded = index == 0 && live &&
                    !menuActive.value && listState.firstVisibleItemIndex == 0 &&
                    listState.firstVisibleItemScrollOffset == 0,
                onFocusKeyChange = { key -> pendingKey.value = key },
                selectedEntryKey = rowSelections[row.key],
                columns = if (live) liveColumns else columns,
                motion = rowMotion,
                onReachedTop = if (index == 0) toMenu else null,
                isLastRow = index == rows.lastIndex,
                liveEntries = if (live && index == targetRow) filtered else null,
                liveNavigation = if (live) liveNavigation else null,
                rowIndex = if (live) index else null,
                model = model,
                menuActive = menuActive.value,
                windowFocused = windowFocused,
                width = if (live) channelWidth else posterWidth,
                mediaHeight = if (live) channelPosterHeight else posterHeight,
                posterRatio = if (live) "channel" else if (primeCards) "asset" else "poster",
                motionProfile = if (live) "channel" else if (primeCards) "prime" else "poster",
                titleHeight = titleHeight,
                groupFallbackEntries = if (index == 0) entries else null,
                onHorizontalUnavailable = { entry ->
                    // Leaving the row sideways hands focus to the toolbar and
                    // remembers where to come back to.
                    toolbarReturn.value = entry.primaryKey
                    if (!editingSearch.value) toolbarRequester.requestFocus()
                },
            )
        }
    }
}
