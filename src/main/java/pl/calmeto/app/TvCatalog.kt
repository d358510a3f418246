/*
 * Provides a full-screen TV catalog whose scrollable content uses EdgeTvFocus to decide how far to
 * scroll when focus moves, keeping focused items inside a band between reserved top and bottom
 * areas.
 */
package pl.calmeto.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun TvCatalog(model: TvModel, contentRequester: FocusRequester, toMenu: () -> Unit, menuState: State<Boolean>) {
    // Scrollables composed below this provider use EdgeTvFocus instead of the default
    // scroll-distance rule.
    CompositionLocalProvider(LocalBringIntoViewSpec provides EdgeTvFocus) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            TvCatalogContent(model, menuState, contentRequester, toMenu)
        }
    }
}

// Scrolls just enough to keep the focused item clear of the reserved top and bottom areas.
object EdgeTvFocus : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val top = TvDimens.TopOffset + TvDimens.TopReserve + TvDimens.FocusMargin
        val bottom = containerSize - TvDimens.BottomOffset - TvDimens.BottomReserve - TvDimens.FocusMargin
        val target = when {
            // The top check runs first, so an item above the band always aligns to its top edge.
            offset < top -> top
            offset + size > bottom -> bottom - size
            else -> offset
        }
        // If top is 100 and bottom is 900, offset 40 gives -60 (scroll back 60). Offset 850 with
        // size 100 gives 50. An item already inside the band gives 0.
        return offset - target
    }
}
