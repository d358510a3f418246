/*
 * Scroll spec that always answers zero distance, so bringing a focused item into view requests no
 * scrolling.
 */
package pl.calmeto.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec

@OptIn(ExperimentalFoundationApi::class)
object ManualTvFocus : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float = 0f
}
