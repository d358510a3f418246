/*
 * Scrolls the row to the pending item only when that item is out of view or clipped; a negative
 * index does nothing.
 */
package pl.calmeto.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

private suspend fun scrollPendingIntoView(
    horizontal: LazyListState,
    pendingIndex: State<Int>,
) {
    val index = pendingIndex.value
    if (index < 0) return
    val target = horizontal.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
    // Offsets are viewport pixels, so offset 900, size 200 and end 1000 means a clipped right edge
    // and a scroll.
    if (target == null || target.offset < 0 || target.offset + target.size > horizontal.layoutInfo.viewportEndOffset) {
        horizontal.scrollToItem(index)
    }
}
