/*
 * Shows what a channel is airing: the current item's title, its time range with minutes left and a
 * progress bar, or the model's channel summary when no current item is known, plus the next item
 * on request. A clock in epoch seconds feeds both the model lookups and the local calendar day.
 * The guide load runs again whenever the entry, the model's source key, its sources version or
 * that day changes.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay

@Composable
internal fun ChannelProgramme(entry: Entry, model: TvModel, modifier: Modifier = Modifier, showNext: Boolean = false) {
    // Keyed on favouriteKey, so switching entry resets the clock to the current second; the effect
    // below restarts with the same key, ticks every 30 seconds and stops when this leaves
    // composition.
    var now by remember(entry.favouriteKey) { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    LaunchedEffect(entry.favouriteKey) { while (true) { delay(30_000); now = System.currentTimeMillis() / 1000 } }
    // Day uses the device's default zone and keys the load effect, so a tick crossing local
    // midnight triggers a fresh guide load.
    val day = Instant.ofEpochSecond(now).atZone(ZoneId.systemDefault()).toLocalDate()
    val context = LocalContext.current
    // Short debounce, then load the guide only on unmetered networks.
    LaunchedEffect(entry.favouriteKey, model.source?.sourceKey, model.sourcesVersion, day) {
        delay(300); if (!NetworkDataPolicy.isMetered(context)) model.ensureChannelGuide(entry)
    }
    // Null when the model has no item at this second, which switches the first line to the summary
    // in muted colour.
    val item = model.channelNow(entry, now)
    Column(modifier.testTag("channel-programme-${entry.id}"), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(
            item?.title ?: model.channelSummary(entry),
            color = if (item != null) CinemaText.copy(alpha = 0.88f) else CinemaMuted,
            fontSize = 12.sp,
            fontWeight = if (item != null) FontWeight.Medium else null,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            lineHeight = 16.sp,
        )
        if (item != null) {
            // Remaining minutes, rounded up.
            val remaining = ((item.end - now + 59) / 60).coerceAtLeast(0)
            // With 61 s left, (61 + 59) / 60 = 2 min; once remaining reaches 0 the suffix is
            // dropped.
            Text(
                "${clock(item.start)}–${clock(item.end)}${if (remaining > 0) " · zostało $remaining min" else ""}",
                color = CinemaMuted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 14.sp,
            )
            // Elapsed fraction, e.g. start 1000, end 4600, now 2800 gives 0.5.
            CinemaProgress((now - item.start).toFloat() / (item.end - item.start), height = 3.dp)
        }
        // Uses the same now as the current item, so both lines move together on each tick.
        if (showNext) model.channelNext(entry, now)?.let { next ->
            Text(
                "Następnie ${clock(next.start)} · ${next.title}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
