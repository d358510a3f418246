/*
 * Finds programmes in the loaded TV guide that match the search query and shows them, either as a
 * short row in the catalogue search or as a full search screen. rememberProgrammeMatches turns the
 * model's query and guide data into a list of channel and programme pairs. UnifiedProgrammePreview
 * and ProgrammeSearchScreen both read that list and draw each pair with ProgrammeResultCard. Each
 * card's reminder button goes through rememberReminderAction, and its watch button calls
 * model.play. Both views hide their results while the trimmed query is shorter than 2 characters.
 */
package pl.calmeto.app

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Programmes of the loaded guide whose title contains the query (at least 2 characters), on the
 * model's channels and their variants; ended ones are left out, the rest ordered by start.
 */
@Composable
fun rememberProgrammeMatches(model: TvModel): State<List<ProgrammeMatch>> {
    // The query is trimmed before use, so " ab " and "ab" count as the same query.
    val query = model.query.trim()
    // The state is kept only while the model and the trimmed query stay the same. derivedStateOf
    // recomputes the list when any snapshot state read inside the block changes.
    return remember(model, query) {
        derivedStateOf {
            // Example: a query of " a " trims to "a", which has length 1, so the result is an
            // empty list.
            if (query.length < 2) return@derivedStateOf emptyList()
            // The query goes through TextSearch.fold and is then matched with contains against
            // each programme's searchText.
            val needle = TextSearch.fold(query)
            // The time is in epoch seconds, the same unit as programme start and end. A programme
            // whose end equals now counts as ended.
            val now = System.currentTimeMillis() / 1000
            // The guide entries of all of a channel's variants are pooled together. distinctBy
            // keeps the first entry for each start and title pair, so an airing listed on two
            // variants shows only once. Each match is tied to the parent channel, not to the
            // variant. The sort is stable, so programmes with the same start keep their channel
            // order.
            model.channels().flatMap { channel ->
                model.channelVariants(channel)
                    .flatMap { model.guideData[it.id].orEmpty() }
                    .filter { it.end > now && it.searchText.contains(needle) }
                    .distinctBy { it.start to it.title }
                    .map { ProgrammeMatch(channel, it) }
            }.sortedBy { it.programme.start }
        }
    }
}

/**
 * Opens the programme search through the model. The outline and the test tag make the button
 * focusable on TV and easy to find in tests.
 */
@Composable
fun ProgrammeSearchButton(model: TvModel, label: String = "Szukaj w programie TV") {
    CinemaSecondaryButton({ model.openProgrammeSearch() }, Modifier.focusOutline().testTag("programme-search-open")) { Text(label) }
}

/** A programme with its channel; one not yet started offers a reminder, the others play the channel. */
@Composable
fun ProgrammeResultCard(match: ProgrammeMatch, model: TvModel, remind: (Entry, Programme) -> Unit, modifier: Modifier = Modifier) {
    // The channel and the programme come out in the order ProgrammeMatch was built with.
    val (channel, programme) = match
    // A programme whose start equals now is not upcoming, so it offers Watch rather than a
    // reminder.
    val upcoming = programme.start > System.currentTimeMillis() / 1000
    // The test tag combines the channel id with the start in seconds, so two cards on the same
    // channel get distinct tags only if their starts differ.
    Card(modifier.fillMaxWidth().testTag("programme-${channel.id}-${programme.start}"), colors = CardDefaults.cardColors(containerColor = CinemaCard)) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            ChannelArtwork(channel, Modifier.width(56.dp).aspectRatio(1.6f))
            Column(Modifier.weight(1f).padding(horizontal = 10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(programme.title, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text("${clock(programme.start)}–${clock(programme.end)} · ${channel.displayTitle}", color = CinemaMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The thin progress bar appears only while the programme is on air.
                if (programme.isNow()) CinemaProgress(programme.progress(), height = 3.dp)
            }
            // Watch plays the whole channel, not the single programme.
            if (upcoming) TextButton({ remind(channel, programme) }, Modifier.focusOutline().testTag("programme-remind")) { Text("Przypomnij") }
            else TextButton({ model.play(channel) }, Modifier.focusOutline().testTag("programme-watch")) { Text("Oglądaj") }
        }
    }
}

/** The programme row of the catalogue search; [focus] takes its first card. */
@Composable
fun UnifiedProgrammePreview(model: TvModel, matches: List<ProgrammeMatch>, focus: FocusRequester? = null) {
    // This uses the same 2-character limit as rememberProgrammeMatches. Below it, the whole block,
    // header included, is left out.
    if (model.query.trim().length < 2) return
    val remind = rememberReminderAction(model)
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The header counts every match, but the row shows at most 12. With 30 matches the header
        // reads 30 while only 12 cards appear.
        Text(if (matches.isEmpty()) "Audycje TV: brak wyników w pobranym programie." else "Audycje TV · ${matches.size}", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        // The focus requester is attached only when one is passed in. focusGroup lets directional
        // focus move through the cards as one group.
        LazyRow(
            Modifier.fillMaxWidth().then(if (focus == null) Modifier else Modifier.focusRequester(focus)).focusGroup().testTag("programme-preview"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each preview card has a fixed width of 320dp, so the row scrolls sideways.
            items(matches.take(12)) { ProgrammeResultCard(it, model, remind, Modifier.width(320.dp)) }
        }
    }
}

@Composable
fun ProgrammeSearchScreen(model: TvModel) {
    // The list is read through the delegated State, so a change in the matches recomposes this
    // screen.
    val matches by rememberProgrammeMatches(model)
    val remind = rememberReminderAction(model)
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // Back returns to the catalogue search with the same query.
        PageBack("Szukaj w programie TV", { model.search(model.query) })
        // Typing writes straight into model.query. A change to the trimmed text makes
        // rememberProgrammeMatches build a new derived list.
        OutlinedTextField(model.query, { model.query = it }, Modifier.fillMaxWidth().testTag("programme-query"), label = { Text("Tytuł audycji") }, singleLine = true, shape = CinemaCardShape, colors = cinemaFieldColors())
        // While a search runs, progress shows as channels checked out of model.channels().size.
        // The note appears only when no search is running and the note is not blank.
        if (model.programmeSearchBusy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Text("Sprawdzono ${model.programmeSearchProgress}/${model.channels().size} kanałów", style = MaterialTheme.typography.bodySmall)
        } else if (model.programmeSearchNote.isNotBlank()) {
            Text(model.programmeSearchNote, style = MaterialTheme.typography.bodySmall)
        }
        LazyColumn(
            Modifier.weight(1f).testTag("programme-results"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(vertical = 12.dp),
        ) {
            // The empty-state text is left out while a search runs, so no "no results" message
            // shows mid-search. Its wording depends on whether the query has at least 2
            // characters.
            if (matches.isEmpty() && !model.programmeSearchBusy) item {
                Text(
                    if (model.query.trim().length < 2) "Wpisz co najmniej 2 znaki tytułu." else "Brak takiej audycji w dzisiejszym programie.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The rows have no keys, so each card is identified by its position in the list.
            items(matches) { ProgrammeResultCard(it, model, remind) }
        }
    }
}
