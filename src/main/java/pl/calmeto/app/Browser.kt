/*
 * Holds the Compose screens for browsing a media catalog. Browser
 * picks a TV or mobile layout from LocalTvMode, and Navigation switches the model between browse,
 * search, sources and reminders screens. Catalog reads the model's query, group, list and sort
 * flags, filters and orders entries inside a remember block, and renders posters in a grid or
 * channels in a list. PosterCard and ChannelRow draw single entries and hand clicks back to the
 * model. DetailDialog chooses a detail screen by section and form factor.
 */
package pl.calmeto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import coil.compose.AsyncImage

@Composable
fun Browser(model: TvModel, voice: () -> Unit) {
    // The voice callback reaches only the mobile layout; the TV browser gets the model alone.
    if (LocalTvMode.current) TvBrowser(model) else MobileBrowser(model, voice)
}
@Composable fun Navigation(model: TvModel, horizontal: Boolean = false) {
    // The buttons are built once as a lambda so the same set can go into a Row or be emitted
    // straight into the caller's own layout when horizontal is false.
    val content: @Composable () -> Unit = {
        Section.entries.forEach { value -> NavButton(value.label, model.screen == "browse" && model.section == value) { model.tab(value) } }
        NavButton("Szukaj", model.screen == "search") { model.search(model.query) }
        NavButton("Źródła", model.screen == "sources") { model.screen = "sources" }
        NavButton("Przypomnienia", model.screen == "reminders") { model.remindersVersion++; model.screen = "reminders" }
    }
    if (horizontal) Row(horizontalArrangement = Arrangement.spacedBy(5.dp), content = { content() }) else content()
}

/**
 * The selected item is drawn as a filled Button and the rest as TextButtons, and both get the
 * focus outline for D-pad use.
 */
@Composable fun NavButton(label: String, selected: Boolean, click: () -> Unit) =
    if (selected) Button(click, Modifier.focusOutline()) { Text(label) } else
        TextButton(click, Modifier.focusOutline()) { Text(label) }

@Composable
fun SourceForm(model: TvModel, initial: Source? = null, initialType: SourceType = SourceType.XTREAM) {
    // Source setup is handled by the managed account login.
    FrogLogin(model, initial)
}

@Composable
fun Catalog(model: TvModel) {
    val isSearch = model.screen == "search"
    // Search merges the catalogs of every section, while browsing uses only the current section.
    val entries = if (isSearch) Section.entries.flatMap { model.mediaCatalog(it) } else model.mediaCatalog(model.section)
    // Groups are built from the distinct categories of the entries and recomputed only when the
    // entry list changes.
    val groups = remember(entries) { CatalogCategory.ordered(entries.flatMap { it.categories }.distinct(), entries) }
    val statsVersion = model.statsVersion
    val query = model.query
    val group = model.group
    val watchListId = model.activeListId
    val frequentFirst = model.frequentFirst
    // statsVersion is a key only so the cached list is rebuilt when watch counts change, because
    // model.watched is not itself a key.
    val visible = remember(
        entries, query, group, model.onlyFavourites, watchListId, model.watchLists,
        model.favourites, frequentFirst, statsVersion,
    ) {
        // An entry stays only if it matches the query, is in the chosen group (or no group is
        // set), and, with the Listy filter on, is in the selected list.
        entries.filter {
            model.matchesQuery(it) &&
                (group.isBlank() || it.inCategory(group)) &&
                (!model.onlyFavourites || model.isInSelectedList(it))
        }.let { filtered ->
            if (frequentFirst) {
                // sortedWith is stable, so entries with equal watch counts keep their filtered
                // order.
                filtered.sortedWith(compareByDescending<Entry> { model.watched(it) })
            } else {
                filtered
            }
        }
    }
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = model.query,
            onValueChange = { model.query = it },
            label = {
                Text(
                    when {
                        isSearch -> "Szukaj kanałów, filmów i seriali"
                        model.section == Section.LIVE -> "Szukaj kanałów"
                        model.section == Section.MOVIES -> "Szukaj filmów"
                        else -> "Szukaj seriali"
                    }
                )
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                FilterChip(model.group.isBlank(), { model.group = "" }, label = { Text("Wszystkie grupy") })
            }
            item {
                FilterChip(model.onlyFavourites, { model.onlyFavourites = !model.onlyFavourites }, label = { Text("Listy") })
            }
            item {
                FilterChip(
                    model.frequentFirst,
                    { model.frequentFirst = !model.frequentFirst },
                    label = { Text("Najczęściej") },
                )
            }
            items(groups) { name ->
                FilterChip(model.group == name, { model.group = if (model.group == name) "" else name }, label = { Text(name) })
            }
        }
        // The last-watched button and the frequent-channel chips appear only when browsing live
        // TV, never in search.
        if (!isSearch && model.section == Section.LIVE) {
            // When there is no source the lookup key is null, so the button appears only if an
            // entry's favouriteKey equals null.
            val last = entries.firstOrNull { it.favouriteKey == model.source?.let(model.vault::lastChannel) }
            if (last != null) TextButton({ model.requestPlayback(last) }, Modifier.focusOutline()) {
                Text("Ostatnio oglądane: ${last.number} · ${last.title}")
            }
            val frequent = remember(entries, statsVersion) {
                // Keeps channels watched at least 10 times, most watched first, capped at 8.
                // Counts 15, 12 and 9 give two chips, ordered 15 then 12.
                entries.filter { model.watched(it) >= 10 }.sortedByDescending(model::watched).take(8)
            }
            if (frequent.isNotEmpty()) {
                Text("Twoje najczęściej oglądane", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(frequent, key = { it.id }) { entry ->
                        AssistChip({ model.requestPlayback(entry) }, label = {
                            Text("${entry.number} ${entry.title}")
                        })
                    }
                }
            }
        }
        // The message appears only once loading has finished. The M3U notice shows only outside
        // the live section for sources that are not XTREAM.
        if (visible.isEmpty() && !model.busy) {
            Text(
                if (model.source?.type == SourceType.XTREAM || model.section == Section.LIVE)
                    "Brak pozycji pasujących do wyboru."
                else "Ta lista M3U udostępnia kanały TV. Katalog filmów i sezonów jest dostępny po połączeniu Xtream Codes.",
                Modifier.padding(vertical = 24.dp)
            )
            if (model.source?.type == SourceType.XTREAM) TextButton({ model.loadCatalog(model.section) }) { }
        }
        // Search results and film or series sections use a poster grid. Live channels use a
        // single-column list.
        if (isSearch || model.section != Section.LIVE) LazyVerticalGrid(
            columns = GridCells.Adaptive(145.dp), Modifier.weight(1f),
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Grid items are keyed by favouriteKey and list rows by id, so each layout keeps item
            // state across recompositions.
            items(visible, key = { it.favouriteKey }) {
                // The resume badge appears only when the model's resume value for the entry is
                // above 30 000.
                PosterCard(it, model.resume(it) > 30_000) { model.detail(it) }
            }
        } else LazyColumn(
            Modifier.weight(1f), contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(visible, key = { it.id }) {
                ChannelRow(it, model.isFavourite(it), { model.requestPlayback(it) }, { model.toggle(it) })
            }
        }
    }
}

@Composable
fun ChannelRow(entry: Entry, favourite: Boolean, play: () -> Unit, toggle: () -> Unit) {
    // A click anywhere on the row plays the channel, and the trailing button has its own separate
    // callback.
    Surface(Modifier.fillMaxWidth().focusOutline().clickable(onClick = play), color = FrogPanel, shape = CinemaSquare) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${entry.number}", Modifier.widthIn(min = 36.dp), color = FrogAccent, style = MaterialTheme.typography.titleLarge)
            ChannelArtwork(entry, Modifier.width(72.dp).aspectRatio(1.6f))
            Column(Modifier.weight(1f)) {
                Text(entry.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(entry.category, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            TextButton(toggle, Modifier.focusOutline()) { Text(if (favourite) "Odznacz" else "Ulubione") }
        }
    }
}

@Composable
fun PosterCard(
    entry: Entry, resume: Boolean = false, modifier: Modifier = Modifier, height: Dp? = null, titleMaxLines: Int = 2,
    onFocus: () -> Unit = {}, onMoveLeft: () -> Boolean = { false }, onMoveRight: () -> Boolean = { false },
    onMoveUp: () -> Boolean = { false }, onMoveDown: () -> Boolean = { false }, click: () -> Unit,
) {
    Column(modifier.focusOutline().clickable(onClick = click).onFocusChanged { if (it.isFocused) onFocus() }.onPreviewKeyEvent {
        if (it.type != KeyEventType.KeyDown) false else when (it.key) {
            Key.DirectionLeft -> onMoveLeft()
            Key.DirectionRight -> onMoveRight()
            Key.DirectionUp -> onMoveUp()
            Key.DirectionDown -> onMoveDown()
            else -> false
        }
    }) {
        // The title text sits under the image in the Box. With a blank poster no image is drawn,
        // so the title stays visible.
        Box(Modifier.fillMaxWidth().then(if (height != null) Modifier.height(height) else Modifier.aspectRatio(2f / 3f)).clip(CinemaSquare).background(FrogPanel), contentAlignment = Alignment.Center) {
            Text(
                entry.title, Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium,
                maxLines = 5, overflow = TextOverflow.Ellipsis
            )
            if (entry.poster.isNotBlank()) AsyncImage(
                model = entry.poster, contentDescription = entry.title,
                Modifier.fillMaxSize(), contentScale = ContentScale.Crop
            )
            if (resume) Surface(Modifier.align(Alignment.BottomStart).padding(8.dp), color = Color(0xDD142006), shape = CinemaSquare) { }
        }
        Text(entry.title, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyMedium, maxLines = titleMaxLines, overflow = TextOverflow.Ellipsis)
        // Blank parts are dropped before joining, so year "2020" with an empty category shows
        // "2020" with no separator.
        Text(
            listOf(entry.year, entry.category).filter { it.isNotBlank() }.joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
fun DetailDialog(model: TvModel, entry: Entry) {
    // Keying by favouriteKey throws away remembered state inside the dialog when a different entry
    // is shown.
    key(entry.favouriteKey) {
        when {
            entry.section == Section.LIVE -> ChannelDetails(model, entry)
            // Only series with a blank parentId get the series screen. Series entries that have a
            // parent fall through to the movie details for TV or mobile.
            entry.section == Section.SERIES && entry.parentId.isBlank() -> SeriesDetails(model, entry)
            LocalTvMode.current -> TvMovieDetails(model, entry)
            else -> MobileDetails(model, entry)
        }
    }
}
