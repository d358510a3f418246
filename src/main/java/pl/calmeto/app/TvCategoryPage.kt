package pl.calmeto.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The full-page category of the TV browser: its titles in the chosen order, the unsorted titles
 * they came from, and where the grid stood. A new order bumps revision, so the grid starts over.
 */
class TvCategoryPage(
    val sourceKey: String,
    val section: Section,
    val category: String,
    val baseEntries: List<Entry>,
    ordered: List<Entry>,
    sort: String,
    val seed: Long,
    val returnToFilter: Boolean,
) {
    var entries by mutableStateOf(ordered)
        private set
    var sort by mutableStateOf(sort)
        private set
    var revision by mutableIntStateOf(0)
        private set
    var busy by mutableStateOf(false)
    var focusKey: String? = null
    var firstIndex = 0
    var firstOffset = 0

    fun replaceOrder(ordered: List<Entry>, mode: String) {
        entries = ordered
        sort = mode
        revision += 1
    }
}
