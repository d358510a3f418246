/*
 * Builds the TV browse screen from the model's catalog by filtering and sorting loaded entries,
 * narrowing them to one search section, and grouping them into shelves or a flat live grid. Focus
 * targets, the row index, per-shelf horizontal states and queued row motions are kept in
 * remembered state and handed to TvCatalogBoxContent, which renders the shelves and calls back
 * into requestRow, requestLive and aim. A LaunchedEffect then restores focus, first to a toolbar
 * return slot, then the search field, then the toolbar when nothing is shown, and otherwise to the
 * restored entry after scrolling to it. A matching category page replaces the whole screen with
 * TvCategoryGrid.
 */
package pl.calmeto.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Catalog (browse) content: manages category/content focus,
 * search integration, and remembered scroll positions.
 */
@Composable
internal fun BoxWithConstraintsScope.TvCatalogContent(
    model: TvModel,
    menuOpen: State<Boolean>,
    contentRequester: FocusRequester,
    toMenu: () -> Unit,
) {
    // Height of the whole catalog area: the hero appears only when it is at least 420 dp and takes
    // a clamped 44% of it.
    val catalogMaxHeight = maxHeight
    val columns = tvCatalogColumns(model.settings, maxWidth)
    // The live grid uses this count: entry index i sits in grid row i / liveColumns, while columns
    // sizes the shelves and custom-sort chunks.
    val liveColumns = tvCatalogColumns(model.settings, maxWidth, true)
    val menuActive by menuOpen
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    val search = model.screen == "search"
    // Programme matches are only gathered in search mode; elsewhere the empty list gives the
    // filters a count of zero.
    val searchPrograms = if (search) rememberProgrammeMatches(model).value else emptyList()
    // Keyed on search, so the chosen section resets to null (all sections) each time search mode
    // is entered or left.
    val searchSection = remember(search) { mutableStateOf<Section?>(null) }
    // Search concatenates the catalog of every Section; browsing loads only the current section.
    val loadedEntries = remember(
        model.catalog, model.source, search, model.section, model.settings.version,
        model.watchLists, model.activeChannelListId, model.channelOrder,
    ) {
        if (search) Section.entries.flatMap { model.mediaCatalog(it) } else model.mediaCatalog(model.section)
    }
    val catalogSort = model.catalogSortMode()
    // statsVersion is a recompute key only when the order depends on watch stats; otherwise a
    // constant 0 keeps stat updates from re-sorting.
    val statsRevision =
        if (catalogSort == "seen" || (model.frequentFirst && model.section == Section.LIVE)) model.statsVersion else 0
    // List and favourite changes only invalidate the entries while the favourites filter is on.
    val listRevision =
        if (model.onlyFavourites) Triple(model.activeListId, model.watchLists, model.favourites) else Unit
    val entries = remember(loadedEntries, model.query, model.group, model.onlyFavourites, listRevision, model.frequentFirst, statsRevision, catalogSort, model.shuffleEpoch) {
        // With no query, group or favourites filter, the loaded list is reused as is.
        val filtered = if (model.query.isBlank() && model.group.isBlank() && !model.onlyFavourites) {
            loadedEntries
        } else {
            loadedEntries.filter {
                model.matchesQuery(it) && (model.group.isBlank() || it.inCategory(model.group)) && (!model.onlyFavourites || model.isInSelectedList(it))
            }
        }
        // Stable descending sort: the most watched channels move first, and ties keep their
        // loaded order. sortCatalog is skipped in this mode.
        if (model.frequentFirst && model.section == Section.LIVE)
            filtered.sortedByDescending { model.watched(it) }
        else model.sortCatalog(filtered)
    }
    // A null search section shows every entry; outside search the section filter is ignored.
    val displayed = remember(entries, searchSection.value, search) { if (search) searchSection.value?.let { section -> entries.filter { it.section == section } } ?: entries else entries }
    // Interactive means the flat live grid: focus there uses grid rows, not shelves, and
    // focusedRow stays -1.
    val interactive = !search && model.section == Section.LIVE
    // Custom sort needs a known option other than default or shuffle, outside search and live;
    // shelves then become fixed-size chunks instead of categories.
    val customSort = !search && model.section != Section.LIVE && catalogSort !in listOf("default", "shuffle") && CatalogSort.options.any { it.first == catalogSort }
    // With customSort and 5 columns, 12 entries become sorted-0 (5), sorted-1 (5) and sorted-2
    // (2); the list of map entries lets rows be read by index.
    val shelves = remember(displayed, search, customSort, columns, model.group) {
        (if (customSort) displayed.chunked(columns).mapIndexed { index, rows -> "sorted-$index" to rows }.toMap() else CatalogCategory.shelves(displayed, model.group, search))
            .entries.toList()
    }
    val categoryPreviews = !search && !interactive && !customSort
    // Maps a shelf key to its preview tile key, only for shelves that TvCategoryPreview.hasMore
    // reports as overflowing, so a preview tile can be a focus or restore target.
    val categoryPreviewKeys = remember(shelves, categoryPreviews, model.section) {
        if (categoryPreviews) shelves.filter { TvCategoryPreview.hasMore(it.value.size) }
            .associate { it.key to TvCategoryPreview.key(model.section, it.key) } else emptyMap()
    }
    val initialFocusKey = remember(
        model.section, model.group, model.onlyFavourites, model.activeListId, model.watchLists,
        model.favourites, model.frequentFirst, model.query, searchSection.value, displayed.isEmpty(),
        shelves.firstOrNull()?.value?.firstOrNull()?.favouriteKey, model.contentFocusEpoch,
        model.selected == null, model.tvCategoryPage == null,
    ) {
        // The section's remembered focus is kept only if it is still a preview key or a shown
        // entry; otherwise the first entry of the first shelf (not in the live grid), then the
        // first shown entry, and null when nothing is shown.
        val remembered = model.catalogFocus[model.section]
            ?.takeIf { it in categoryPreviewKeys.values || displayed.any { entry -> entry.favouriteKey == it } }
        remembered ?: (if (!interactive) shelves.firstOrNull()?.value?.firstOrNull()?.favouriteKey else null) ?: displayed.firstOrNull()?.favouriteKey
    }
    // Shelf key to the entry last focused in that shelf, shared with TvCatalogBoxContent and kept
    // across recompositions.
    val rowFocus = remember { mutableMapOf<String, String>() }
    // One horizontal LazyListState per shelf key, created on first use by requestRow, the focus
    // effect or the box content.
    val rowListState = remember { mutableMapOf<String, LazyListState>() }
    // indexOfFirst returns -1 for a missing key, which maxOf turns into 0.
    val initialIndex = remember(displayed, initialFocusKey) { maxOf(displayed.indexOfFirst { it.favouriteKey == initialFocusKey }, 0) }
    // The remembered shelf wins only while it still holds the restored key; otherwise the first holding row.
    val restoreRowIndex = remember(model.contentFocusEpoch, shelves, initialFocusKey, model.selected == null) {
        // Example: if the remembered shelf is index 3 but the key now lies only in row 1, row 1 is
        // used; if no row holds it, row 0.
        shelves.indexOfFirst { it.key == model.catalogFocusShelf[model.section] }
            .takeIf { it >= 0 && rowHolds(shelves, categoryPreviewKeys, initialFocusKey, it) }
            ?: shelves.indices.firstOrNull { rowHolds(shelves, categoryPreviewKeys, initialFocusKey, it) }
            ?: 0
    }
    // Only the starting position: index 13 with 4 live columns starts at grid row 3; later moves
    // come from the focus effect and request functions.
    val shelfListState = rememberLazyListState(if (interactive) initialIndex / liveColumns else restoreRowIndex)
    val toolbarFocus = remember { FocusRequester() }
    // Seeded once from model.tvToolbarReturn; while non-null, focus goes back to that toolbar slot
    // instead of the content.
    val pendingCategoryReturn = remember { mutableStateOf(model.tvToolbarReturn) }
    val categoryReturnSlots = remember { mutableMapOf<String, FocusRequester>() }
    val searchFilters = remember { FocusRequester() }
    val programmeResults = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    // Queued scroll work runs on this scope; it is cancelled on dispose, when the menu opens and
    // when the vertical direction reverses.
    val rowMotion = remember(scope) { TvMotion(scope) }
    DisposableEffect(rowMotion) { onDispose { rowMotion.cancel() } }
    // Single-element arrays act as mutable cells that don't trigger recomposition; -1 means no row
    // or column recorded yet.
    val pendingUpRow = remember { intArrayOf(-1) }
    var categories by remember { mutableStateOf(false) }
    val editingSearch = remember { mutableStateOf(false) }
    var enteredSearch by remember { mutableStateOf(false) }
    // Reset whenever the focus epoch, the initial key or the selection changes; null while the
    // search field should keep focus or a toolbar return is pending, so the content does not take
    // focus.
    val pendingTarget = remember(model.contentFocusEpoch, initialFocusKey, model.selected == null) {
        mutableStateOf(
            if (search && (!enteredSearch || editingSearch.value) || pendingCategoryReturn.value != null) null
            else initialFocusKey
        )
    }
    // Same state object as pendingTarget, which is also passed twice to TvCatalogBoxContent.
    var pendingKey by pendingTarget
    // Entry behind the hero: starts at the restored entry or the first one shown.
    val displayedFocus = remember(displayed, initialFocusKey) { mutableStateOf(displayed.firstOrNull { it.favouriteKey == initialFocusKey } ?: displayed.firstOrNull()) }
    val focusedRow = remember(model.contentFocusEpoch, initialFocusKey, model.selected == null) { mutableIntStateOf(if (interactive) -1 else restoreRowIndex) }
    // 0 for up, 1 for down, -1 before any vertical key.
    var motionDirection by remember { mutableIntStateOf(-1) }
    LaunchedEffect(menuActive, model.selected != null) { if (menuActive) rowMotion.cancel() }
    val liveUpColumn = remember { intArrayOf(-1) }
    // A stored category page is ignored unless it belongs to the current source and section,
    // outside search and the live grid.
    val categoryPage = model.tvCategoryPage?.takeIf {
        !search && !interactive &&
            it.sourceKey == model.source?.sourceKey && it.section == model.section
    }

    // Registers a toolbar control so focus can return to it after a confirm press.
    fun Modifier.toolbarSlot(key: String?): Modifier =
        (if (key != null) focusRequester(categoryReturnSlots.getOrPut(key) { FocusRequester() }) else this)
            .onPreviewKeyEvent {
                // A confirm key press records this slot (null for an unnamed slot, which clears
                // it) as the return target; returning false lets the control still handle the
                // press.
                if (it.type == KeyEventType.KeyDown &&
                    (it.key == Key.DirectionCenter || it.key == Key.Enter || it.key == Key.NumPadEnter)
                ) model.tvToolbarReturn = key
                false
            }
            .focusGroup()

    // Sets the target row and entry key together, so the shelf row and the entry to focus stay in
    // step.
    fun aim(key: String?, row: Int) {
        focusedRow.intValue = row
        pendingKey = key
    }

    // Uses the shelf's own order when the category is a shown shelf; otherwise it rebuilds the
    // list from loaded entries with the same query and favourites filters and sorts it.
    fun openCategory(category: String, fromFilter: Boolean = false) {
        rowMotion.cancel()
        val ordered = shelves.firstOrNull { it.key == category }?.value
            ?: model.sortCatalog(loadedEntries.filter {
                it.inCategory(category) && model.matchesQuery(it) && (!model.onlyFavourites || model.isInSelectedList(it))
            })
        // The second list holds the same entries in loaded order; the hash set keeps the key
        // lookup cheap.
        val keys = ordered.map { it.favouriteKey }.toHashSet()
        model.openTvCategory(category, ordered, loadedEntries.filter { it.favouriteKey in keys }, fromFilter)
    }

    // Records the target row and entry at once so repeated key presses see it, then queues the
    // scrolling as one motion step; a missing row does nothing.
    fun requestRow(rowIndex: Int, column: Int) {
        val row = shelves.getOrNull(rowIndex) ?: return
        // In custom sort the column carries over, clamped to the row: column 7 on a 3-entry row
        // gives index 2; category shelves always aim at their first entry.
        val entry = if (customSort) row.value[column.coerceAtMost(row.value.lastIndex)] else row.value.first()
        pendingUpRow[0] = rowIndex
        rowFocus[row.key] = entry.favouriteKey
        rowMotion.submit {
            val horizontal = rowListState.getOrPut(row.key) { LazyListState() }
            horizontal.requestScrollToItem(if (customSort) column.coerceAtMost(row.value.lastIndex) else 0)
            aim(entry.favouriteKey, rowIndex)
            val layout = shelfListState.layoutInfo
            // With nothing laid out, the row is already aimed and no vertical scroll is attempted.
            val anchor = layout.visibleItemsInfo.firstOrNull() ?: return@submit
            val info = layout.visibleItemsInfo.firstOrNull { it.index == rowIndex }
            // Rows outside the viewport are estimated from the first visible one.
            val offset = info?.offset
                ?: (anchor.offset + (rowIndex - anchor.index) * (anchor.size + layout.mainAxisItemSpacing))
            val size = info?.size ?: anchor.size
            // Example of the estimate: anchor index 2 at offset -40, size 300, spacing 20, target
            // row 5 gives -40 + 3 × 320 = 920. A 2 px tolerance leaves nearly aligned rows in
            // place; a positive distance scrolls down.
            val distance = when {
                offset < layout.viewportStartOffset - 2 -> offset - layout.viewportStartOffset
                offset + size > layout.viewportEndOffset + 2 -> offset + size - layout.viewportEndOffset
                else -> 0
            }
            if (distance != 0) {
                // While a key repeats the scroll jumps at once; a single press animates over 150
                // ms at a linear rate.
                if (rowMotion.repeating) shelfListState.scrollBy(distance.toFloat())
                else shelfListState.animateScrollBy(distance.toFloat(), tween(150, easing = LinearEasing))
            }
        }
    }

    // Live grid variant: an index outside the shown list is ignored, and the grid row is index /
    // liveColumns, checked with no tolerance.
    fun requestLive(index: Int) {
        if (index !in displayed.indices) return
        liveUpColumn[0] = index
        rowMotion.submit {
            pendingKey = displayed[index].favouriteKey
            val target = index / liveColumns
            val layout = shelfListState.layoutInfo
            val anchor = layout.visibleItemsInfo.firstOrNull() ?: return@submit
            val item = layout.visibleItemsInfo.firstOrNull { it.index == target }
            val offset = item?.offset
                ?: (anchor.offset + (target - anchor.index) * (anchor.size + layout.mainAxisItemSpacing))
            val bottom = (item?.size ?: anchor.size) + offset
            val distance = when {
                offset < layout.viewportStartOffset -> offset - layout.viewportStartOffset
                bottom > layout.viewportEndOffset -> bottom - layout.viewportEndOffset
                else -> 0
            }
            if (distance != 0) {
                if (rowMotion.repeating) shelfListState.scrollBy(distance.toFloat())
                else shelfListState.animateScrollBy(distance.toFloat(), tween(150, easing = LinearEasing))
            }
        }
    }

    if (categoryPage != null) {
        TvCategoryGrid(model, categoryPage, contentRequester, toMenu, menuActive)
    } else {
        // Only tracks the vertical direction; returning false leaves the key for the focused
        // child.
        Column(Modifier.fillMaxSize().onPreviewKeyEvent {
            if (it.type == KeyEventType.KeyDown && (it.key == Key.DirectionUp || it.key == Key.DirectionDown)) {
                val direction = if (it.key == Key.DirectionUp) 0 else 1
                // A reversed direction drops the queued row motion.
                if (motionDirection != direction) rowMotion.cancel()
                motionDirection = direction
            }
            false
        }) {
            if (search) {
                // In search the field carries contentRequester; Down is consumed and moves to the
                // result filters, and focus changes keep editingSearch current.
                OutlinedTextField(
                    model.query, { model.query = it },
                    Modifier.fillMaxWidth().padding(bottom = 4.dp).focusRequester(contentRequester)
                        .onPreviewKeyEvent {
                            if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionDown) {
                                searchFilters.requestFocus()
                                true
                            } else false
                        }
                        .onFocusChanged { editingSearch.value = it.isFocused }
                        .testTag("tv-search"),
                    textStyle = MaterialTheme.typography.bodyMedium,
                    label = { Text("Szukaj") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    singleLine = true, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { keyboard?.hide(); searchFilters.requestFocus() }),
                    shape = CinemaCardShape, colors = cinemaFieldColors(),
                )
                SearchResultFilters(model, entries, searchSection.value, searchPrograms.size, searchFilters, {
                    // && binds first: the toolbar is chosen for a non-live section or a trimmed
                    // query under 2 characters; otherwise focus goes to the programme results.
                    if (searchSection.value != null && searchSection.value != Section.LIVE || model.query.trim().length < 2) toolbarFocus.requestFocus()
                    else programmeResults.requestFocus()
                }) { searchSection.value = it }
                if (searchSection.value == null || searchSection.value == Section.LIVE)
                    UnifiedProgrammePreview(model, searchPrograms, programmeResults)
            }
            Row(Modifier.fillMaxWidth().padding(bottom = 4.dp).horizontalScroll(rememberScrollState()).focusGroup(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The button always owns toolbarFocus, and also takes contentRequester when a
                // filter return or toolbar return is pending, or when nothing outside search is
                // shown, so content focus lands here.
                OutlinedButton(
                    { categories = true },
                    Modifier.height(28.dp).focusRequester(toolbarFocus)
                        .then(
                            if (!model.tvCategoryReturnToFilter && pendingCategoryReturn.value == null && (displayed.isNotEmpty() || search)) Modifier
                            else Modifier.focusRequester(contentRequester)
                        )
                        .focusOutline()
                        .onPreviewKeyEvent {
                            // Left from the first toolbar control opens the menu and is consumed.
                            if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionLeft) {
                                toMenu()
                                true
                            } else false
                        }
                        .testTag("tv-categories"),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                ) { Text(model.group.ifBlank { "Kategorie" }) }
                // No slot is registered under "categories", so when this return is honoured the
                // lookup falls back to toolbarFocus, the categories button.
                if (model.hasCatalogFilters) OutlinedButton({ model.clearCatalogFilters(); model.tvToolbarReturn = "categories" }, Modifier.height(28.dp).focusOutline().testTag("clear-catalog-filters"), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)) { Text("Wyczyść") }
                Box(Modifier.toolbarSlot("lists")) { WatchListFilter(model) }
                if (interactive) FilterChip(model.frequentFirst, { model.frequentFirst = !model.frequentFirst; model.resetCatalogPosition() }, label = { Text("Najczęstsze") }, modifier = Modifier.height(28.dp).toolbarSlot("frequent").focusOutline().testTag("tv-frequent-first"))
                Box(Modifier.toolbarSlot(null)) { CatalogSortButton(model) }
                if (interactive) {
                    Box(Modifier.toolbarSlot("channel-lists")) { ChannelListsButton(model) }
                    OutlinedButton({ model.screen = "channel-manager" }, Modifier.height(28.dp).focusOutline().testTag("tv-channel-layout"), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)) { Text("Kolejność") }
                    OutlinedButton({ model.refreshSource() }, Modifier.height(28.dp).toolbarSlot("refresh").focusOutline().testTag("tv-refresh-source"), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)) { Text("Odśwież") }
                }
            }
            // Shown when sorting by date added while no loaded entry has a date later than 0.
            if (catalogSort == "added" && loadedEntries.isNotEmpty() && loadedEntries.none { it.addedAt > 0L })
                Text("Źródło nie podaje dat dodania. Wybierz sortowanie według roku.", style = MaterialTheme.typography.labelSmall)
            if (customSort) {
                val selectionName = model.group.ifBlank { "Wszystkie kategorie" }
                // first cannot fail here, because customSort already needs a matching option.
                val sortName = CatalogSort.options.first { it.first == catalogSort }.second
                Text(
                    "$selectionName · $sortName", fontSize = 16.sp,
                    modifier = Modifier.padding(bottom = 6.dp).testTag("tv-global-sort"),
                )
            }
            // The empty message is held back while the model is busy.
            if (displayed.isEmpty() && !model.busy) Text(if (search) "Brak filmów, seriali i kanałów dla tego tytułu. Audycje TV sprawdzisz powyżej." else "Brak pozycji. Zmień kategorię lub wyszukiwanie.", modifier = Modifier.padding(20.dp))
            val showHero = !interactive && !search && displayed.isNotEmpty() && catalogMaxHeight >= 420.dp
            if (showHero) {
                val hero = displayedFocus.value ?: displayed.first()
                // 500 dp gives 220 dp; 800 dp gives 352 clamped to 270; 420 dp gives 184.8 raised
                // to 190.
                val heroHeight = (catalogMaxHeight * 0.44f).coerceIn(190.dp, 270.dp)
                PrimeTvHero(hero, model, Modifier.fillMaxWidth().height(heroHeight).padding(bottom = 6.dp))
            }
            // Takes the height left after the search, toolbar, notes and hero.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                TvCatalogBoxContent(
                    interactive, search, showHero, columns, liveColumns, customSort, shelfListState, displayed,
                    pendingTarget, focusedRow, model, initialFocusKey, restoreRowIndex, contentRequester,
                    displayedFocus, pendingTarget, shelves, rowFocus, rowMotion, toMenu, categoryPreviews, categoryPreviewKeys,
                    liveUpColumn, pendingUpRow, rowListState, menuOpen, windowFocused, pendingCategoryReturn,
                    toolbarFocus, editingSearch, loadedEntries,
                    requestRow = ::requestRow,
                    requestLive = ::requestLive,
                    aim = ::aim,
                )
            }
        }
        // Runs again on each key change but does nothing while the window lacks focus or an entry
        // is selected.
        LaunchedEffect(initialFocusKey, model.query, model.contentFocusEpoch, model.selected == null, windowFocused) {
            if (!windowFocused || model.selected != null) return@LaunchedEffect
            // A pending toolbar return wins and is consumed in both the local state and the model.
            val returnSlot = pendingCategoryReturn.value
            if (returnSlot != null) {
                (categoryReturnSlots[returnSlot] ?: toolbarFocus).requestFocus()
                pendingCategoryReturn.value = null
                model.tvToolbarReturn = null
                return@LaunchedEffect
            }
            // On entering search, or while the field is being edited, focus goes to the text
            // field; enteredSearch lets later runs reach the results.
            if (search && (!enteredSearch || editingSearch.value)) {
                enteredSearch = true
                contentRequester.requestFocus()
                return@LaunchedEffect
            }
            if (displayed.isEmpty()) {
                toolbarFocus.requestFocus()
                return@LaunchedEffect
            }
            // The grid scrolls to the row holding initialIndex; shelves scroll vertically to the
            // restored row and horizontally to the key's column, skipped when the key is only a
            // preview tile (column -1).
            if (interactive) {
                shelfListState.scrollToItem(initialIndex / liveColumns)
                aim(initialFocusKey, -1)
            } else {
                shelfListState.scrollToItem(restoreRowIndex)
                shelves.getOrNull(restoreRowIndex)?.let { row ->
                    val column = row.value.indexOfFirst { it.favouriteKey == initialFocusKey }
                    if (column >= 0) rowListState.getOrPut(row.key) { LazyListState() }.scrollToItem(column)
                }
                aim(initialFocusKey, restoreRowIndex)
            }
            // Requested after the scrolls, so the restored row is already in place.
            contentRequester.requestFocus()
        }
        if (categories) {
            // The empty option comes first, followed by the distinct categories of the loaded
            // entries in CatalogCategory order.
            TvCategoryDialog(
                listOf("") + CatalogCategory.ordered(loadedEntries.flatMap { it.categories }.distinct(), loadedEntries),
                model.group,
                {
                    categories = false
                    model.tvToolbarReturn = null
                    // A named category outside search and the live grid opens a category page; a
                    // blank pick or any pick in search or live sets the group filter.
                    if (!search && !interactive && it.isNotBlank()) openCategory(it, fromFilter = true)
                    else model.chooseCategory(it)
                },
                {
                    categories = false
                    // Dismissing the dialog puts focus back on the categories button.
                    toolbarFocus.requestFocus()
                },
            )
        }
    }
}

/**
 * True when the shelf at index exists and either its preview key equals key or one of its entries
 * has that key; an index out of range gives false, and a null key matches any shelf without a
 * preview key, since the missing map value is null too.
 */
private fun rowHolds(
    rows: List<Map.Entry<String, List<Entry>>>,
    previewKeys: Map<String, String>,
    key: String?,
    index: Int,
) = rows.getOrNull(index)?.let { previewKeys[it.key] == key || it.value.any { item -> item.favouriteKey == key } } ?: false
