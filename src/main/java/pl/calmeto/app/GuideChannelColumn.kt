/*
 * Draws one channel card in the day guide, with a header row holding artwork, a title button that
 * calls onToggle, and a Watch button that plays the entry through model. The caller owns the
 * expanded flag. While it is false the card shows ChannelProgramme. When it is true the card
 * gathers guide programmes from every variant of the channel, keeps those overlapping the dayStart
 * to dayEnd window, and renders each as a ProgrammeResultCard that passes reminder requests on to
 * onOpenReminder.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** One channel of the daily guide: a card that expands into today's programmes. */
@Composable
fun GuideChannelRow(
    channel: Entry,
    model: TvModel,
    expanded: Boolean,
    onToggle: () -> Unit,
    dayStart: Long,
    dayEnd: Long,
    onOpenReminder: (Entry, Programme) -> Unit,
) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = CinemaCard)) {
        GuideChannelColumn(channel, model, expanded, onToggle, dayStart, dayEnd, onOpenReminder)
    }
}

@Composable
private fun ColumnScope.GuideChannelColumn(
    entry: Entry,
    model: TvModel,
    expanded: Boolean,
    onToggle: () -> Unit,
    dayStart: Long,
    dayEnd: Long,
    remind: (Entry, Programme) -> Unit,
) {
    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row {
            // With a width of 72dp and an aspect ratio of 1.6, the artwork is 45dp tall.
            ChannelArtwork(entry, Modifier.width(72.dp).aspectRatio(1.6f))
            // Toggles this channel's expanded day listing.
            TextButton(
                onToggle,
                Modifier.weight(1f).focusOutline().testTag("guide-channel-${entry.id}"),
            ) { Text(entry.displayTitle) }
            TextButton({ model.play(entry) }, Modifier.focusOutline()) { Text("Watch") }
        }
        // Collapsed channels show ChannelProgramme.
        if (!expanded) ChannelProgramme(entry, model)
        else {
            // Programmes of all variants of the channel that overlap the selected day.
            val items =
                model
                    .channelVariants(entry)
                    .flatMap { model.guideData[it.id].orEmpty() }
                    .filter { it.end > dayStart && it.start < dayEnd }
                    .distinctBy { it.start to it.title }
                    .sortedBy { it.start }
            // The overlap test keeps a programme running from 23:30 to 00:30 when dayStart is
            // midnight, because its end is after dayStart. Entries from different variants with
            // the same start and title collapse into one. If nothing remains, the channel summary
            // is shown instead and the loop below draws nothing.
            if (items.isEmpty()) Text(model.channelSummary(entry))
            // Each card pairs the programme with the base entry, not with the variant it came
            // from.
            items.forEach { programme -> ProgrammeResultCard(ProgrammeMatch(entry, programme), model, remind) }
        }
    }
}
