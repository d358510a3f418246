/*
 * Renders the phone catalog screen for the current section, or hands the search screen to
 * MobileSearchResults. It filters and sorts the section's entries in one remembered block, then
 * shows them under a title row and a horizontally scrolling chip bar in a lazy grid. Chips, header
 * buttons and the category bottom sheet write back into TvModel, which recomposes this screen and
 * recomputes the list. The width and the channel-layout setting decide the column count and the
 * card kind. The private composables below render the chip label, the grid header, the empty
 * message, each entry card and each category row.
 */
package pl.calmeto.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MobileCatalog(model: TvModel, voice: () -> Unit) {
    if (model.screen == "search") {
        MobileSearchResults(model, voice)
        return
    }
    // Cała tabela wybranej sekcji.
    val searching = model.screen == "search"
    val base = if (searching) Section.entries.flatMap(model::mediaCatalog) else model.mediaCatalog(model.section)
    val statsVersion = model.statsVersion
    val sortMode = model.catalogSortMode()
    // Watch statistics only affect the order for the "seen" sort or for most-watched-first on live
    // channels, so only then is statsVersion a remember key; otherwise it stays 0 and stats
    // updates do not rebuild the list.
    val statsVersionForFilter = if ((sortMode == "seen") || (model.frequentFirst && model.section == Section.LIVE)) statsVersion else 0
    // The active list and the list contents become a key only while the favourites filter is on;
    // otherwise Unit keeps list edits from rebuilding the list.
    val favouritesVersion = if (model.onlyFavourites) Triple(model.activeListId, model.watchLists, model.favourites) else Unit
    // The block recomputes only when one of these keys changes, so any new model field it reads
    // must also be added here or the list goes stale.
    val entries = remember(base, model.query, model.group, model.onlyFavourites, favouritesVersion, model.frequentFirst, statsVersionForFilter, sortMode, model.shuffleEpoch) {
        // With no query, no category and no favourites filter, the section's list is used as is
        // instead of being copied by filter.
        val filtered = if (model.query.isBlank() && model.group.isBlank() && !model.onlyFavourites) {
            base
        } else {
            base.filter { entry ->
                model.matchesQuery(entry) &&
                    (model.group.isBlank() || entry.inCategory(model.group)) &&
                    (!model.onlyFavourites || model.isInSelectedList(entry))
            }
        }
        // sortedByDescending is stable, so channels with equal watch counts keep their filtered
        // order; every other case goes through the model's own sort mode.
        if (model.frequentFirst && model.section == Section.LIVE) {
            filtered.sortedByDescending { model.watched(it) }
        } else {
            model.sortCatalog(filtered)
        }
    }
    // The category sheet's open state is local to this composition and is reset by the sheet's
    // dismiss and item callbacks below.
    var categoriesOpen by remember { mutableStateOf(false) }
    val isLiveCatalog = !searching && model.section == Section.LIVE
    val filterScroll = rememberScrollState()
    // Any filter change scrolls the chip row back to its start, where the clear-filters chip
    // appears once filters are active.
    LaunchedEffect(model.group, model.onlyFavourites, model.activeListId, model.frequentFirst) { filterScroll.scrollTo(0) }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val configuredChannelLayout = model.settings.string("channel-layout", "auto")
        // Tiles are used for live channels only, either when set explicitly or under "auto" on the
        // tablet interface with at least 600dp of width.
        val tiledChannelLayout = isLiveCatalog && (
            configuredChannelLayout == "tiles" || (configuredChannelLayout == "auto" && model.settings.string("interface") == "tablet" && maxWidth >= 600.dp)
        )
        // A live channel list gets one column. Otherwise the width is divided by 180dp for tiles
        // or 120dp for posters and clamped to 2..6, e.g. 400dp of posters gives 3, 1000dp of tiles
        // gives 5, and 300dp of tiles gives 1, raised to 2.
        val columnsCount = if (isLiveCatalog && !tiledChannelLayout) 1 else (maxWidth.value / (if (isLiveCatalog) 180 else 120)).toInt().coerceIn(2, 6)
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(model.section.label, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text("${entries.size} pozycji", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            // Filtry jako chipy w poziomo przewijanym wierszu.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(filterScroll).padding(horizontal = 16.dp).testTag("mobile-catalog-filters"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (model.hasCatalogFilters) {
                    AssistChip(onClick = model::clearCatalogFilters, label = { Text("Wyczyść filtry") }, modifier = Modifier.testTag("clear-catalog-filters"))
                }
                AssistChip(
                    onClick = { categoriesOpen = true },
                    label = { MobileCatalogFilterLabel(model) },
                    leadingIcon = { Icon(Icons.Rounded.FilterList, null) },
                    modifier = Modifier.testTag("mobile-categories"),
                )
                WatchListFilter(model)
                if (isLiveCatalog) {
                    FilterChip(
                        selected = model.frequentFirst,
                        onClick = {
                            model.frequentFirst = !model.frequentFirst
                            model.resetCatalogPosition()
                        },
                        label = { Text("Najczęściej oglądane") },
                    )
                }
                CatalogSortButton(model)
            }
            // Changing any of these values discards the remembered grid state, so the grid starts
            // again from the top.
            key(model.section, model.group, model.screen, sortMode, model.catalogEntryEpoch) {
            val gridState = rememberLazyGridState()
            // The lambda reads the first visible index only when called, and it is remembered per
            // grid state so PrefetchArtwork gets a stable function; the index counts the header
            // item at position 0.
            val headVisible = remember(gridState) { { gridState.firstVisibleItemIndex } }
            // The last argument is two rows' worth of cells.
            PrefetchArtwork(entries, headVisible, columnsCount, columnsCount * 2)
            LazyVerticalGrid(
                GridCells.Fixed(columnsCount),
                modifier = Modifier
                    .weight(1f)
                    .testTag("mobile-catalog-scroll"),
                state = gridState,
                contentPadding = PaddingValues(16.dp),
                // Kanały na żywo bez odstępu między wierszami.
                verticalArrangement = Arrangement.spacedBy(if (isLiveCatalog) 0.dp else 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Nagłówek katalogu na pełną szerokość siatki.
                item(span = { GridItemSpan(maxLineSpan) }) { MobileCatalogHeader(model, sortMode, base, isLiveCatalog) }
                // The empty message is held back while the model is busy, so a loading section
                // does not show "no entries".
                if (entries.isEmpty() && !model.busy) {
                    item(span = { GridItemSpan(maxLineSpan) }) { EmptyCatalogMessage(model) }
                }
                // favouriteKey is the lazy-grid key, so it must be unique within entries; Compose
                // rejects duplicate keys.
                items(entries.size, key = { entries[it].favouriteKey }) { index ->
                    CatalogEntryItem(entries[index], tiledChannelLayout, model, isLiveCatalog)
                }
            }
            }
        }
    }
    if (categoriesOpen) {
        // Categories come from the whole section, not the filtered list, so every category stays
        // selectable whatever filter is active.
        val categories = CatalogCategory.ordered(base.flatMap { it.categories }.distinct(), base)
        ModalBottomSheet(onDismissRequest = { categoriesOpen = false }) {
            Text("Kategorie", Modifier.padding(20.dp), style = MaterialTheme.typography.titleLarge)
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
                // The blank string leads the list as the "all categories" row, and picking it
                // passes an empty group to chooseCategory.
                items(listOf("") + categories) { category ->
                    CatalogCategoryItem(category, model) { categoriesOpen = false }
                }
            }
        }
    }
}

/**
 * Shows the chosen category, or the generic label when none is set.
 */
@Composable
private fun MobileCatalogFilterLabel(model: TvModel) = Text(model.group.ifBlank { "Kategorie" })

// Live channels get the channel lists and the order editor; a date sort notes when the source
// gives no dates.
@Composable
private fun MobileCatalogHeader(model: TvModel, sortMode: String, base: List<Entry>, isLiveCatalog: Boolean) = Column {
    if (isLiveCatalog) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ChannelListsButton(model)
        OutlinedButton({ model.screen = "channel-manager" }, Modifier.testTag("mobile-channel-layout")) { Text("Kolejność") }
    }
    // The note needs all three conditions: date sort, a non-empty section, and no entry with a
    // positive addedAt.
    if (sortMode == "added" && base.isNotEmpty() && base.none { it.addedAt > 0L })
        Text("Źródło nie podaje dat dodania. Wybierz sortowanie według roku.", style = MaterialTheme.typography.labelSmall)
}

/**
 * The wording depends on whether filters are active, so the user knows whether changing them could
 * help.
 */
@Composable
private fun EmptyCatalogMessage(model: TvModel) = Text(
    if (model.hasCatalogFilters) "Brak pozycji. Zmień kategorię lub wyszukiwanie." else "Brak pozycji w tej sekcji.",
    Modifier.padding(20.dp).testTag("mobile-catalog-empty"),
)

/**
 * Order matters: tiled layout is only ever set for live channels, so it must be checked before the
 * plain live row.
 */
@Composable
private fun CatalogEntryItem(entry: Entry, tiledChannelLayout: Boolean, model: TvModel, isLiveCatalog: Boolean) = when {
    tiledChannelLayout -> TouchChannelCard(entry, model)
    isLiveCatalog -> MobileChannel(entry, model)
    else -> MobilePoster(entry, model)
}

/**
 * The check mark shows on the row equal to the current group, which is the blank "all" row when no
 * category is set. A click selects the category first and then closes the sheet.
 */
@Composable
private fun CatalogCategoryItem(category: String, model: TvModel, close: () -> Unit) = ListItem(
    headlineContent = { Text(category.ifBlank { "Wszystkie kategorie" }) },
    modifier = Modifier.clickable { model.chooseCategory(category); close() }.testTag("mobile-category-$category"),
    trailingContent = if (category == model.group) ({ Icon(Icons.Rounded.Check, null) }) else null,
)
