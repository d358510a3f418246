package pl.calmeto.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Scrolls the list to [anchorIndex] and then tries to focus [firstFocus].
 * Waits one frame after scrolling so layout is done before focus is requested.
 */
suspend fun scrollToAnchorAndFocus(
    list: LazyListState,
    anchorIndex: Int,
    firstFocus: FocusRequester,
) {
    list.scrollToItem(anchorIndex)
    withFrameNanos { }
    // requestFocus throws if firstFocus is not attached to a composable yet; that failure is
    // ignored.
    runCatching { firstFocus.requestFocus() }
}
