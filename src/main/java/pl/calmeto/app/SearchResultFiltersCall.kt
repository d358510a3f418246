/*
 * Stores the arguments for SearchResultFilters once, so the call can be passed around and made
 * later with no arguments.
 */
package pl.calmeto.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

/**
 * Holds the search-results arguments fixed; each call hands them to SearchResultFilters.
 */
class SearchResultFiltersCall(
    private val model: TvModel,
    private val matches: List<Entry>,
    private val selected: Section,
    private val programmeCount: Int,
    private val firstFocus: FocusRequester,
    private val onDown: () -> Unit,
    private val choose: (Section?) -> Unit,
) {
    /**
     * As an operator invoke, an instance is called like a function and must be called during
     * composition.
     */
    @Composable
    operator fun invoke() {
        SearchResultFilters(model, matches, selected, programmeCount, firstFocus, onDown, choose)
    }
}
