/*
 * Adapts an entry-aware span function to the lazy grid's index-only span callback by looking up
 * each index in items.
 */
package pl.calmeto.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class SectionItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Entry) -> GridItemSpan,
    private val items: List<Entry>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
