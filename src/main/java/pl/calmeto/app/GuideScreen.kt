/*
 * Shows today's TV guide as a channel list, narrowed to the model's selected group, in which at
 * most one channel is expanded at a time. Expanding a channel asks the model for that channel's
 * full-day guide, and each row gets today's start and end in epoch seconds so it can keep to
 * today's programmes. A button at the top starts a guide scan or cancels a running one, and while
 * the scan runs the model's progress is shown against the channel count.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun GuideScreen(model: TvModel) {
    val remind = rememberReminderAction(model)
    val tv = LocalTvMode.current
    // A blank group disables filtering; otherwise only channels whose category exactly equals the
    // group are kept.
    val channels = model.channels().filter { model.group.isBlank() || it.category == model.group }
    // Holds the id of the one expanded channel, or null when every row is collapsed.
    var expanded by remember { mutableStateOf<String?>(null) }
    // Load the full-day guide of the channel that was just expanded
    LaunchedEffect(expanded) {
        // The effect restarts whenever the expanded id changes; when it is null or no filtered
        // channel has that id, nothing is loaded.
        channels.firstOrNull { it.id == expanded }?.let { model.ensureChannelGuide(it) }
    }
    val today = LocalDate.now()
    val zone = ZoneId.systemDefault()
    // Both bounds come from local midnight via atStartOfDay, so a day with a clock shift spans 23
    // or 25 hours instead of a fixed 86400 seconds.
    val dayStart = today.atStartOfDay(zone).toEpochSecond()
    val dayEnd = today.plusDays(1).atStartOfDay(zone).toEpochSecond()
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        val back = remember(tv, model) {
            {
                // In TV mode back goes home; otherwise it returns to the live section.
                if (tv) model.home() else model.tab(Section.LIVE)
            }
        }
        PageBack("Program TV · dzisiaj ${today.format(DateTimeFormatter.ofPattern("dd.MM"))}", back)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CinemaSecondaryButton(
                onClick = remember(model) {
                    {
                        // One button serves both roles: it stops a scan in progress, otherwise it
                        // starts one.
                        if (model.programmeSearchBusy)
                            model.cancelProgrammeSearch()
                        else
                            model.scanProgrammeGuide(true)
                    }
                },
                modifier = Modifier.focusOutline(),
            ) {
                Text(if (model.programmeSearchBusy) "Zatrzymaj" else "Odśwież ramówkę")
            }
            ProgrammeSearchButton(model)
        }
        if (model.programmeSearchBusy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            // The total counts all of the model's channels, not only the group-filtered list.
            Text(
                "Sprawdzono ${model.programmeSearchProgress}/${model.channels().size} kanałów",
                style = MaterialTheme.typography.bodySmall
            )
        } else if (model.programmeSearchNote.isNotBlank()) {
            Text(model.programmeSearchNote, style = MaterialTheme.typography.bodySmall)
        }
        Text(
            "Wybierz kanał, aby rozwinąć ramówkę na cały dzisiejszy dzień.",
            style = MaterialTheme.typography.bodySmall
        )
        LazyColumn(
            modifier = Modifier.weight(1f).testTag("daily-guide"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(vertical = 12.dp)
        ) {
            // The toggle collapses a channel that is already open and otherwise switches to the
            // tapped one: with "a" open, tapping "b" opens "b", and tapping "b" again sets null.
            items(channels, key = { it.id }) { channel ->
                GuideChannelRow(
                    channel = channel,
                    model = model,
                    expanded = expanded == channel.id,
                    onToggle = { expanded = if (expanded == channel.id) null else channel.id },
                    dayStart = dayStart,
                    dayEnd = dayEnd,
                    onOpenReminder = remind
                )
            }
        }
    }
}
