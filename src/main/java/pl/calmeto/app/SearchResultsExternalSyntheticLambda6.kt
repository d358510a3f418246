package pl.calmeto.app

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

/**
 * Holds the search-results arguments fixed; each call hands them, plus the composer and changed
 * flags, to searchResultsLambda.
 */
class SearchResultsExternalSyntheticLambda6(
    private val model: TvModel,
    private val list: List<*>,
    private val section: Section,
    private val index: Int,
    private val requester: FocusRequester,
    private val function: Function0<*>,
    private val function1: Function1<*, *>,
    private val changed: Int,
    private val defaults: Int
) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        return searchResultsLambda(model, list, section, index, requester, function, function1, changed, defaults, composer, changedFlags)
    }
}
