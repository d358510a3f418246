package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.GuideChannelColumn(
    entry: Entry,
    model: TvModel,
    expanded: MutableState<String?>,
    dayStart: Long,
    dayEnd: Long,
    remind: (Entry, Programme) -> Unit,
) {
    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row {
            // Width 72dp at ratio 1.6 gives artwork 45dp tall.
            ChannelArtwork(entry, Modifier.width(72.dp).aspectRatio(1.6f))
            // Toggles this channel's expanded day listing.
            TextButton(
                { expanded.value = if (expanded.value == entry.id) null else entry.id },
                Modifier.weight(1f).focusOutline().testTag("guide-channel-${entry.id}"),
            ) { Text(entry.name) }
            TextButton({ model.play(entry) }, Modifier.focusOutline()) { Text("Watch") }
        }
        // expanded holds a single id, so at most one channel shows its day listing; the rest show
        // ChannelProgramme.
        if (expanded.value != entry.id) ChannelProgramme(entry, model)
        else {
            // Programmes of all variants of the channel that overlap the selected day.
            val items =
                model
                    .channelVariants(entry)
                    .flatMap { model.guideData[it.id].orEmpty() }
                    .filter { it.end > dayStart && it.start < dayEnd }
                    .distinctBy { it.start to it.title }
                    .sortedBy { it.start }
            // A day with no overlapping programmes falls back to the channel summary instead of an
            // empty area.
            if (items.isEmpty()) Text(model.channelSummary(entry))
            // Each card pairs this entry with the programme, even when it came from another
            // variant's guide.
            items.forEach { programme -> ProgrammeResultCard(ProgrammeMatch(entry, programme), model, remind) }
        }
    }
}
