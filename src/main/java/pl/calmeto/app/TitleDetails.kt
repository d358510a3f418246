/*
 * Composable pieces of a title's detail screen: a header with cover, title, metadata chips and
 * edition label, a resume-progress bar, a collapsible plot, a season dropdown and per-episode
 * rows. Resume positions, durations and play counts come from TvModel queries made during
 * composition, and tapping an episode row hands its entry to model.requestPlayback. Local UI state
 * (plot expansion, dropdown open, episode options open) lives in remember blocks, some keyed so it
 * resets when the shown plot or episode changes. Test tags built from entry ids let UI tests find
 * each element.
 */
package pl.calmeto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
fun DetailHero(entry: Entry, model: TvModel) = Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    TitleIdentity(entry, duration = model.duration(entry), editionLabel = model.editionLabel(entry))
    AvailableVersions(model, entry)
    Text(watchCountLabel(model.playCount(entry)), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, modifier = Modifier.testTag("watch-count"))
}


/**
 * With wide set, the cover grows from 132 to 150 dp and the title from 26 to 30 sp. A non-null
 * seasons switches the title test tag to the series one, even when it is zero.
 */
@Composable
fun TitleIdentity(entry: Entry, wide: Boolean = false, seasons: Int? = null, duration: Long = 0, editionLabel: String = entry.languageEdition.label) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
        // The cover slot appears only for a non-blank poster URL. At 2:3 its height follows from
        // its width, so 132 dp gives 198 dp and 150 dp gives 225 dp, and Fit keeps the whole image
        // visible inside that frame.
        if (entry.poster.isNotBlank()) Box(
            Modifier
                .width(if (wide) 150.dp else 132.dp)
                .testTag("detail-cover")
                .aspectRatio(2f / 3f)
                .clip(CinemaCardShape)
                .border(1.dp, CinemaHairline, CinemaCardShape),
            contentAlignment = Alignment.TopStart,
        ) { AsyncImage(entry.poster, "Okładka", Modifier.fillMaxSize(), contentScale = ContentScale.Fit); PosterBadges(entry, false) }
        // Weight 1f lets the text column take the width left after the cover and spacing, or the
        // full row when there is no cover.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                entry.displayTitle,
                fontSize = if (wide) 30.sp else 26.sp,
                fontWeight = FontWeight.ExtraBold,
                color = CinemaText,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
                lineHeight = if (wide) 35.sp else 31.sp,
                modifier = Modifier.testTag(if (seasons != null) "series-detail-title" else "movie-detail-title"),
            )
            val quality = MediaMetadata.qualityLabel(entry.quality)
            // Chips are passed in a fixed order: quality, year, season count, duration, category.
            // Seasons of 3 give the three-seasons text, while null, 0 or negative values give an
            // empty string. The first chip is accented only when a quality label exists.
            CinemaMetaChips(listOf(quality, entry.year, seasons?.takeIf { it > 0 }?.let { "Sezony: $it" }.orEmpty(), durationLabel(duration), entry.category), accentFirst = quality.isNotBlank())
            // Without a cover, the rating badge is shown here instead.
            if (entry.poster.isBlank()) RatingBadge(entry, Modifier.testTag("detail-rating"))
            // Always-visible edition label.
            if (editionLabel.isNotBlank()) {
                Text(
                    editionLabel,
                    style = CinemaBadgeText.copy(fontSize = 12.sp),
                    color = CinemaText,
                    modifier = Modifier
                        .background(CinemaChrome, CinemaBadgeShape)
                        .border(1.dp, CinemaHairline, CinemaBadgeShape)
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                        .testTag("detail-edition"),
                )
            }
        }
    }
}

/**
 * Renders nothing when there is no saved position. With a known duration it draws the fraction
 * watched; for example, 1800 of 3600 gives 0.5 and a remaining label for 1800. At or past the
 * duration it shows the end-of-material text. With a duration of 0 or less it skips the bar, which
 * avoids a division by zero, and shows only the resume position.
 */
@Composable
fun ViewingProgress(model: TvModel, entry: Entry, modifier: Modifier = Modifier) {
    val progress = model.resume(entry)
    val duration = model.duration(entry)
    if (progress <= 0) return
    Column(modifier, verticalArrangement = Arrangement.spacedBy(5.dp)) {
        if (duration > 0) {
            CinemaProgress(progress.toFloat() / duration, Modifier.testTag("watch-progress-${entry.id}"))
            val tail = if (progress >= duration) "Koniec materiału" else "Pozostało ${durationLabel(duration - progress)}"
            Text(tail, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        } else Text("Wznów od ${elapsed(progress)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
}

@Composable
fun PlotSummary(plot: String, toggleModifier: Modifier = Modifier) {
    // Keyed on plot, so switching to another title's text starts collapsed again.
    var expanded by remember(plot) { mutableStateOf(false) }
    Column {
        Text(plot.ifBlank { "Opis nie jest dostępny w tym źródle." }, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = if (expanded) Int.MAX_VALUE else 4, overflow = TextOverflow.Ellipsis)
        // The toggle appears only for plots over 220 characters; shorter ones rely on the
        // four-line limit alone.
        if (plot.length > 220) TextButton(onClick = { expanded = !expanded }, modifier = toggleModifier.focusOutline()) { Text(if (expanded) "Zwiń opis" else "Więcej o tytule") }
    }
}

/**
 * The button shows the selected value as given and is disabled for an empty list, so the menu
 * cannot be opened then. Options are listed in ascending order regardless of input order: seasons
 * [3, 1, 2] with selected 2 show 1, 2, 3 with a check on 2. Picking one reports it through choose
 * and then closes the menu.
 */
@Composable
fun SeasonSelector(seasons: List<Int>, selected: Int, modifier: Modifier = Modifier, choose: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton({ open = true }, modifier.fillMaxWidth().focusOutline().testTag("season-selector"), enabled = seasons.isNotEmpty()) {
            Text(if (seasons.isEmpty()) "Brak sezonów" else "Sezon $selected", modifier = Modifier.weight(1f))
            Icon(Icons.Default.KeyboardArrowDown, "Wybierz sezon")
        }
        // Capped at 320 dp so that long season lists scroll instead of covering the screen.
        DropdownMenu(open, { open = false }, modifier = Modifier.heightIn(max = 320.dp)) {
            seasons.sorted().forEach { s ->
                DropdownMenuItem(
                    { SeasonOptionText(s) },
                    { choose(s); open = false },
                    Modifier.testTag("season-option-$s"),
                    trailingIcon = { SeasonOptionTrailing(s, selected) },
                )
            }
        }
    }
}

/**
 * Clicking the main row starts playback of the episode, while the options button only toggles an
 * extra FlowRow below it. The options flag is keyed on the entry id, so a card reused for another
 * episode starts closed.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EpisodeCard(episode: Episode, model: TvModel) {
    var options by remember(episode.entry.id) { mutableStateOf(false) }
    val entry = episode.entry
    val progress = model.resume(entry)
    val plays = model.playCount(entry)
    CinemaRowCard(Modifier.fillMaxWidth().testTag("episode-card-${entry.id}")) {
        Row(
            Modifier
                .fillMaxWidth()
                .focusOutline()
                .clickable { model.requestPlayback(entry) }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                Modifier.size(48.dp).clip(CinemaSquare).background(MaterialTheme.colorScheme.surfaceContainerHigh),
                contentAlignment = Alignment.Center,
            ) { Text(episode.number.toString(), fontWeight = FontWeight.Bold, fontSize = 20.sp) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(
                    entry.displayTitle,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.SemiBold,
                )
                // Saved progress takes precedence over play count: progress > 0 with 3 plays shows
                // only the continue-from text. With no progress and no plays the suffix is empty,
                // leaving just a code such as S1:E4.
                val usage = if (progress > 0) " · Kontynuuj od ${elapsed(progress)}" else if (plays > 0) " · Obejrzano ${plays}×" else ""
                // Primary colour marks episodes that can be resumed.
                Text("S${episode.season}:E${episode.number}$usage", color = if (progress > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                if (entry.plot.isNotBlank()) Text(entry.plot, maxLines = 2, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            // Decorative indicator: this whole Row is the play button.
            Icon(Icons.Default.PlayArrow, "Odtwórz odcinek")
            IconButton({ options = !options }, Modifier.testTag("episode-options-${entry.id}")) { EpisodeOptionsIcon() }
        }
        // While an episode has saved progress, offer playing it from the beginning.
        if (progress > 0) RestartButton(model, entry)
        if (options) FlowRow(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) { EpisodeOptions(model, entry) }
    }
}

@Composable
private fun SeasonOptionText(season: Int) = Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    Text("Sezon $season")
}

/**
 * Only the season equal to selected gets a check; the other items get an empty trailing slot.
 */
@Composable
private fun SeasonOptionTrailing(season: Int, selected: Int) {
    if (season == selected) Icon(Icons.Default.Check, null)
}

@Composable
private fun EpisodeOptionsIcon() {
    Icon(Icons.Default.MoreVert, "Dalsze opcje odcinka")
}

@Composable
private fun EpisodeOptions(model: TvModel, entry: Entry) = Unit
