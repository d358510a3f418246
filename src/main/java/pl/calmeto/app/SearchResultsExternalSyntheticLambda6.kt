package pl.calmeto.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

/**
 * Holds the search-results arguments fixed; each call hands them to SearchResultFilters.
 */
class SearchResultsExternalSyntheticLambda6(
    private val model: TvModel,
    private val list: List<Entry>,
    private val section: Section,
    private val index: Int,
    private val requester: FocusRequester,
    private val function: Function0<*>,
    private val function1: (Section?) -> Unit,
) {
    @Composable
    operator fun invoke() {
        SearchResultFilters(model, list, section, index, requester, { function() }, function1)
    }
}
