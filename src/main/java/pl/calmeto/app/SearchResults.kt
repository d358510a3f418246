/*
 * Builds the phone search screen and the home screen's live channel rail. MobileSearchResults
 * flattens the model's catalogue and filters it by model.query. It then narrows the results to the
 * section picked in SearchResultFilters, which reports the choice back through its choose callback
 * while the screen holds the selection. Programme matches are counted separately and added to
 * totals only for the "all" and LIVE views. HomeChannelRail lays channel cards out in a horizontal
 * row, sized from the available width on TV, and ends it with a card that opens the LIVE tab.
 */
package pl.calmeto.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows one chip for all results, then fixed chips for movies, series and live, then a programme
 * search button. Each chip calls choose with its section, or null for all. The row consumes a Down
 * key press only when onDown is given: returning true stops the default focus move, and returning
 * false lets focus search continue.
 */
@Composable
fun SearchResultFilters(model: TvModel, matches: List<Entry>, selected: Section?, programmeCount: Int = 0, firstFocus: FocusRequester? = null, onDown: (() -> Unit)? = null, choose: (Section?) -> Unit) {
    val compact = LocalTvMode.current
    FlowRow(Modifier.fillMaxWidth().onPreviewKeyEvent { if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionDown && onDown != null) { onDown(); true } else false }.testTag("search-result-types"), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(0.dp)) {
        // Only the "all" chip takes firstFocus, so a caller can place initial focus there; compact
        // mode caps chip height at 28dp.
        FilterChip(selected == null, { choose(null) }, { AllFilterLabel(matches, programmeCount, compact) }, Modifier.then(if (compact) Modifier.height(28.dp) else Modifier).then(if (firstFocus == null) Modifier else Modifier.focusRequester(firstFocus)).focusOutline().testTag("search-type-ALL"))
        // These three chips are always shown in this order, even when a section has no matches, in
        // which case its count is 0.
        listOf(Section.MOVIES, Section.SERIES, Section.LIVE).forEach { section ->
            val count = matches.count { it.section == section }
            FilterChip(selected == section, { choose(section) }, { FilterLabel(section, count, compact) }, Modifier.then(if (compact) Modifier.height(28.dp) else Modifier).focusOutline().testTag("search-type-${section.name}"))
        }
        // The label uses programmeCount, which defaults to 0 when a caller omits it.
        ProgrammeSearchButton(model, "Audycje TV · $programmeCount")
    }
}
@Composable
private fun AllFilterLabel(matches: List<Entry>, programmeCount: Int, compact: Boolean) {
    // The total adds catalogue and programme matches, e.g. 5 entries and 3 programmes give
    // "Wszystkie · 8".
    Text("Wszystkie · ${matches.size + programmeCount}", fontSize = if (compact) 12.sp else 14.sp, maxLines = 1)
}
@Composable
private fun FilterLabel(section: Section, count: Int, compact: Boolean) {
    Text("${section.label} · $count", fontSize = if (compact) 12.sp else 14.sp, maxLines = 1)
}
@Composable
fun MobileSearchResults(model: TvModel, voice: () -> Unit) {
    // rememberSaveable keeps the chosen chip across recreation; null means no section filter.
    var selected by rememberSaveable { mutableStateOf<Section?>(null) }
    // Recomputed whenever any listed model value changes, concatenating mediaCatalog for each
    // section in Section.entries order.
    val entries = remember(model.catalog, model.source, model.settings.version, model.watchLists, model.activeChannelListId, model.channelOrder) { Section.entries.flatMap(model::mediaCatalog) }
    val programmeMatches by rememberProgrammeMatches(model)
    // Filtering by query is cached until the entries or the query change, so the section filter
    // below doesn't re-run matchesQuery.
    val matches = remember(entries, model.query) { entries.filter(model::matchesQuery) }
    val visible = remember(matches, selected) { matches.filter { selected == null || it.section == selected } }
    val list = rememberLazyListState()
    // The first visible index is passed as a lambda, so this composable doesn't read the scroll
    // position itself.
    PrefetchArtwork(visible, { list.firstVisibleItemIndex }, skip = 10)
    // Without this reset a new query or chip would keep the old scroll offset into a different
    // list.
    LaunchedEffect(model.query, selected) { list.scrollToItem(0) }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // The clear button appears only while there is text; the mic button always calls voice.
        OutlinedTextField(model.query, { model.query = it }, Modifier.fillMaxWidth().testTag("mobile-query"), label = { Text("Szukaj") }, leadingIcon = { Icon(Icons.Default.Search, null) }, trailingIcon = { Row(verticalAlignment = Alignment.Top) { if (model.query.isNotEmpty()) IconButton({ model.query = "" }) { Icon(Icons.Default.Clear, "Wyczyść") }; IconButton(voice) { Icon(Icons.Default.Mic, "Dyktuj") } } }, singleLine = true, shape = CinemaCardShape, colors = cinemaFieldColors())
        // No firstFocus or onDown is passed here, so the Down key keeps its default focus
        // behaviour on this screen.
        SearchResultFilters(model, matches, selected, programmeMatches.size) { selected = it }
        // Programme matches belong only to the "all" and LIVE views, so the preview is hidden for
        // movies and series.
        if (selected == null || selected == Section.LIVE) UnifiedProgrammePreview(model, programmeMatches)
        // With nothing selected, 4 visible entries and 2 programmes, this reads "Wszystkie wyniki
        // · 6"; with MOVIES selected, programmes add 0.
        Text("${selected?.label ?: "Wszystkie wyniki"} · ${visible.size + if (selected == null || selected == Section.LIVE) programmeMatches.size else 0}", Modifier.padding(vertical = 6.dp).testTag("search-results-summary"), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        LazyColumn(Modifier.weight(1f).testTag("mobile-search-results"), list, contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The empty message is held back while model.busy is set, so it doesn't flash before
            // results load.
            if (visible.isEmpty() && !model.busy) item { Text("Brak wyników przy obecnych filtrach.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // LazyColumn requires unique keys, so favouriteKey must differ across visible entries.
            // The subtitle joins section label, category when not blank and watch count, with
            // listOfNotNull dropping missing parts.
            items(visible, key = { it.favouriteKey }) { entry ->
                Card({ model.play(entry) }, Modifier.fillMaxWidth().testTag("mobile-result-${entry.id}"), colors = CardDefaults.cardColors(containerColor = CinemaCard)) { Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) { ChannelArtwork(entry, Modifier.size(68.dp, 46.dp)); Column(Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { Text(entry.displayTitle, maxLines = 2, fontWeight = FontWeight.SemiBold, fontSize = 14.sp); Text(listOfNotNull(entry.section.label, entry.category.takeIf(String::isNotBlank), watchCountLabel(model.playCount(entry))).joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 11.sp) }; Icon(if (entry.section == Section.LIVE) Icons.Default.PlayArrow else Icons.Default.CheckCircle, null) } }
            }
        }
    }
}
@Composable
fun HomeChannelRail(label: String, entries: List<Entry>, model: TvModel) {
    val tv = LocalTvMode.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tapping the title opens the LIVE tab; the badge appears only in TV mode.
        SectionTitle(label, badge = if (tv) "Na żywo" else null) { model.tab(Section.LIVE) }
        Text("${entries.size} kanałów · ${if (tv) "Przewijaj w bok ← →" else "Przesuń w bok, aby zobaczyć kolejne"}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.testTag("home-channel-count"))
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The TV width subtracts the 14dp gaps between cards before dividing, e.g. maxWidth
            // 1000dp with 5 columns gives (1000 − 16 − 56) / 5 = 185.6dp per card.
            val columns = tvCatalogColumns(model.settings, maxWidth, true)
            // On TV the rail width is split evenly into `columns` cards; phones use a fixed card width.
            val cardWidth = if (tv) (maxWidth - 16.dp - 14.dp * (columns - 1)) / columns else 118.dp
            val rail = rememberRailFocus()
            LazyRow(Modifier.fillMaxWidth().railFocus(rail).testTag("home-channel-rail"), contentPadding = PaddingValues(4.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Channel keys share one key space with "show-more" below, so no favouriteKey may
                // equal that string.
                items(entries, key = { it.favouriteKey }) { entry ->
                    Box(Modifier.width(cardWidth)) { if (tv) TvEntry(entry, model.isFavourite(entry), false, Modifier.fillMaxWidth(), { model.play(entry) }, { model.toggle(entry) }, model.channelSummary(entry), model = model) else TouchChannelCard(entry, model) }
                }
                // This card is always appended, even when entries is empty. It uses the channel
                // card width with a 16:10 shape, and like the title it opens the LIVE tab.
                item(key = "show-more") {
                    Card({ model.tab(Section.LIVE) }, Modifier.width(cardWidth).aspectRatio(16f / 10f).testTag("home-show-more-channels"), colors = CardDefaults.cardColors(containerColor = CinemaRaised), border = BorderStroke(1.dp, FrogAccent.copy(alpha = 0.65f))) {
                        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Center) {
                            Icon(Icons.Default.Add, null, tint = FrogAccent, modifier = Modifier.size(30.dp))
                            Text("Pokaż więcej kanałów", color = CinemaText, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                            Text("Otwórz wszystkieTV", color = CinemaMuted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}
