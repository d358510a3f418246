/*
 * Draws a one-row channel banner with a number badge, artwork, the channel name, what is on now
 * and what comes next. The programme list comes from the model's loaded programmes, or else from
 * the guide data of the channel's variants. ChannelInfo.of turns that list and `now` into current
 * and next entries, remaining minutes and progress. A launched effect asks the model to load this
 * channel's guide, so the banner can first show the channel summary and fill in once guide data
 * arrives. Every size and padding picks a TV or phone value from LocalTvMode.
 */
package pl.calmeto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ChannelInfoBar(model: TvModel, entry: Entry, now: Long, modifier: Modifier = Modifier) {
    val tv = LocalTvMode.current
    // Without loaded programmes, fall back to the guide data of all variants of this channel.
    val programmes = remember(entry.favouriteKey, model.programmes, model.guideData) {
        if (model.programmes.isNotEmpty()) model.programmes else model.channelVariants(entry).flatMap { model.guideData[it.id].orEmpty() }
    }
    // Keyed only on favouriteKey, so the guide request runs again when the channel changes, not on
    // each recomposition or change of `now`.
    LaunchedEffect(entry.favouriteKey) { model.ensureChannelGuide(entry) }
    // Not remembered, so the current entry, remaining minutes and progress follow every new `now`
    // value.
    val info = ChannelInfo.of(programmes, now)
    Row(
        modifier.fillMaxWidth()
            .padding(horizontal = if (tv) 28.dp else 8.dp, vertical = if (tv) 16.dp else 8.dp)
            .background(CinemaChrome.copy(.94f), CinemaCardShape)
            .border(1.dp, CinemaHairline, CinemaCardShape)
            .padding(horizontal = if (tv) 18.dp else 10.dp, vertical = if (tv) 12.dp else 8.dp)
            .testTag("channel-info-bar"),
        horizontalArrangement = Arrangement.spacedBy(if (tv) 18.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The minimum width keeps one- and two-digit badges the same size, while longer numbers
        // can still widen it.
        Text(
            entry.number.toString(),
            Modifier.widthIn(min = if (tv) 56.dp else 40.dp)
                .background(FrogAccent, CinemaSquare)
                .padding(vertical = if (tv) 8.dp else 5.dp)
                .testTag("channel-info-number"),
            color = CinemaVoid, fontSize = if (tv) 26.sp else 20.sp,
            fontWeight = FontWeight.Black, textAlign = TextAlign.Center,
        )
        ChannelArtwork(entry, Modifier.width(if (tv) 112.dp else 72.dp).height(if (tv) 64.dp else 42.dp))
        // Weight gives the text column whatever width the badge and artwork leave, so long titles
        // are cut with an ellipsis instead of crowding the artwork.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                entry.displayTitle,
                color = CinemaText,
                fontSize = if (tv) 22.sp else 17.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.testTag("channel-info-name"),
            )
            // Copied into a local so the null check below smart-casts it.
            val current = info.current
            // With no current programme, the channel summary takes this place under the same
            // channel-info-now tag, and no progress bar is drawn.
            if (current != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Teraz", color = FrogAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(ChannelInfo.timeRange(current), color = CinemaText, fontSize = 13.sp)
                    // Weight lets the title shrink first, so the remaining-minutes label after it
                    // stays visible.
                    Text(
                        current.title, color = Color.White, fontSize = if (tv) 16.sp else 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f).testTag("channel-info-now"),
                    )
                    Text("jeszcze ${info.remainingMinutes} min", color = CinemaText, fontSize = 12.sp)
                }
                CinemaProgress(info.progress, Modifier.testTag("channel-info-progress"))
            } else Text(
                model.channelSummary(entry), color = CinemaText, fontSize = 13.sp,
                maxLines = 1, modifier = Modifier.testTag("channel-info-now"),
            )
            // The next row is independent of the current one and can appear even when only the
            // summary is shown.
            info.next?.let { next ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Text("Następnie", color = CinemaMuted, fontSize = 12.sp)
                    // Only the start time is shown here, while the current programme gets a full
                    // range.
                    Text(clock(next.start), color = CinemaText, fontSize = 13.sp)
                    Text(
                        next.title, color = CinemaText, fontSize = 13.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.testTag("channel-info-next"),
                    )
                }
            }
        }
    }
}
