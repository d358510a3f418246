/*
 * Renders one catalogue entry as a poster card for a phone or tablet grid, or hands it to TvEntry
 * when LocalTvMode is set and returns early. Values taken from the model (whether playback can
 * continue, favourite state, play count, resume fraction) are cached with remember. Each is keyed
 * on the model fields it depends on, so it is recomputed only when one of those keys changes. The
 * card itself stacks the cover, badges and watched marker in a Box, then adds the title and year
 * lines below it.
 */
package pl.calmeto.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Scale

/**
 * The default open callback is remembered per model and entry, so the lambda keeps the same
 * identity across recompositions.
 */
@Composable
fun MobilePoster(
    entry: Entry,
    model: TvModel,
    modifier: Modifier = Modifier,
    open: () -> Unit = remember(model, entry) { { model.detail(entry) } },
    primeTv: Boolean = false,
) {
    // If canContinue starts reading another model field, that field must be added to these keys,
    // or the card keeps showing a stale value.
    val continuing = remember(model.source, entry, model.catalog, model.statsVersion, model.settings.version) { model.canContinue(entry) }
    val favourite = remember(model.source, entry, model.catalog, model.favourites) { model.isFavourite(entry) }
    val tv = LocalTvMode.current
    if (tv) {
        val toggle = remember(model, entry) { { model.toggle(entry) } }
        TvEntry(entry, favourite = favourite, poster = true, modifier = modifier, open = open, toggle = toggle, continuing = continuing, model = model, primeCard = primeTv)
        return
    }
    // The focus flag is reset to false whenever the card is reused for a different favouriteKey.
    var focused by remember(entry.favouriteKey) { mutableStateOf(false) }
    Column(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = open)
            .testTag("mobile-item-" + entry.favouriteKey),
    ) {
        // Yields null when not continuing, when the duration is unknown, or when it is not
        // positive. Otherwise it is resume divided by total; for example, 30000 of 120000 gives
        // 0.25.
        val resumeProgress = remember(entry, continuing, model.statsVersion) {
            if (!continuing) return@remember null
            val total = model.duration(entry) ?: return@remember null
            // The total <= 0 check avoids dividing by zero or by a negative duration.
            if (total <= 0L) null else (model.resume(entry).toFloat() / total.toFloat())
        }
        Box(Modifier
            .fillMaxWidth()
            .testTag("poster-cover-" + entry.favouriteKey)
            .aspectRatio(if (tv) 1.6f else 2f / 3f)
            .clip(CinemaCardShape)
            .background(CinemaChrome)) {
            // A blank poster URL falls back to the title, centred and limited to four lines.
            if (entry.poster.isBlank()) {
                Text(entry.displayTitle, Modifier.align(Alignment.Center).padding(12.dp), color = CinemaMuted, maxLines = 4, style = MaterialTheme.typography.titleSmall)
            } else {
                // Decode the poster at the card's slot size instead of the full-resolution source.
                val coverContext = LocalContext.current
                // The request is rebuilt only when the context or poster URL changes. The 512x768
                // bound has the same 2:3 ratio as the slot, and Crop then fills the slot.
                val coverRequest = remember(coverContext, entry.poster) {
                    ImageRequest.Builder(coverContext)
                        .data(entry.poster)
                        .size(512, 768)
                        .scale(Scale.FIT)
                        .build()
                }
                AsyncImage(coverRequest, "Plakat: ${entry.displayTitle}", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // Box draws its children in order, so the badges sit on top of the cover image.
            PosterBadges(entry, continuing, resumeProgress)
            // Watched movies carry a check mark and their play count on the poster.
            val played = remember(model.source, entry, model.catalog, model.statsVersion) { model.playCount(entry) }
            // The check mark appears only on movies played at least once.
            if (entry.section == Section.MOVIES && played > 0) {
                Text(
                    "\u2713 ${played}×",
                    Modifier.align(Alignment.TopEnd).padding(6.dp)
                        .background(CinemaGlass, CinemaBadgeShape)
                        .border(1.dp, CinemaHairline, CinemaBadgeShape)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = CinemaText, style = CinemaBadgeText,
                )
            }
        }
        // minLines and maxLines are both 2, so every title takes the same height and cards in a
        // row stay aligned.
        Text(
            entry.displayTitle,
            Modifier
                .padding(top = 7.dp)
                .fillMaxWidth()
                .then(if (tv && focused) {
                    // Scroll the full title while the card has focus.
                    Modifier.basicMarquee(
                        iterations = Int.MAX_VALUE,
                        repeatDelayMillis = 1500,
                        initialDelayMillis = 1200,
                        velocity = 32.dp,
                    )
                } else Modifier),
            color = CinemaText,
            fontSize = if (tv) 16.sp else 13.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis,
        )
        // Shows the category when the year is blank.
        Text(
            entry.year.ifBlank { entry.category },
            color = CinemaMuted,
            fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}
