package pl.calmeto.app

import androidx.compose.foundation.gestures.BringIntoViewSpec

/**
 * Scrolls so that the focused item is centred in the container; an item larger than the
 * container is aligned to its leading edge instead.
 */
object CenterTvFocus : BringIntoViewSpec {
    /**
     * Offset 300, size 100, container 500 gives 100, leaving the item 200 from the start.
     */
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float =
        offset - (containerSize - size).div(2f).coerceAtLeast(0f)
}
