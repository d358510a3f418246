package pl.calmeto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
internal fun RatingBadge(entry: Entry, modifier: Modifier = Modifier, onPoster: Boolean = false) {
    val rating = entry.rating?.takeIf {
        // The range is checked again because entry.rating is not guaranteed to come from
        // sourceRating. LIVE entries and invalid values emit nothing.
        entry.section != Section.LIVE && it.isFinite() && it > 0 && it <= 10
    } ?: return
    // The Polish locale gives a decimal comma, so 8.4 shows as "8,4".
    val value = String.format(Locale.forLanguageTag("pl-PL"), "%.1f", rating)
    Text(
        text = if (onPoster) "★ $value" else "★ $value/10",
        modifier = modifier
            .then(
                if (onPoster) Modifier
                    .padding(4.dp)
                    .background(cinemaGlass, cinemaBadgeShape)
                    .border(1.dp, cinemaHairline, cinemaBadgeShape)
                    .padding(horizontal = 5.dp, vertical = 1.dp)
                else Modifier
            )
            .semantics { contentDescription = "Ocena ze źródła: $value na 10" },
        color = if (onPoster) frogAccent else MaterialTheme.colorScheme.primary,
        maxLines = 1,
        style = if (onPoster) {
            cinemaBadgeText
        } else MaterialTheme.typography.labelMedium,
    )
}

@Composable
internal fun BoxScope.PosterBadges(entry: Entry, continuing: Boolean, progress: Float? = null) {
    // LIVE posters get no badges at all, even when continuing.
    if (entry.section == Section.LIVE) return
    val tv = LocalTvMode.current
    RatingBadge(entry, Modifier.align(Alignment.TopStart).testTag("poster-rating-${entry.favouriteKey}"), onPoster = true)
    // This shows only when the labels are exactly this single entry; any extra label hides the
    // badge.
    if (entry.languageEdition.labels == listOf("Napisy PL")) {
        Text(
            text = "Napisy PL",
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(
                    start = 4.dp,
                    bottom = if (continuing) {
                        // When continuing, this lifts the badge above the resume strip, which is
                        // at least 32dp tall on TV and 28dp otherwise.
                        if (tv) 42.dp else 40.dp
                    } else {
                        4.dp
                    }
                )
                .background(cinemaChrome.copy(alpha = .92f), cinemaBadgeShape)
                .border(1.dp, cinemaHairline, cinemaBadgeShape)
                .padding(horizontal = 6.dp, vertical = 2.dp)
                .testTag("poster-subtitles-${entry.favouriteKey}"),
            color = cinemaText,
            maxLines = 1,
            style = cinemaBadgeText.copy(fontSize = if (tv) 12.sp else 11.sp),
        )
    }
    if (continuing) {
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(cinemaVoid.copy(alpha = .72f), cinemaVoid.copy(alpha = .94f))))
                .testTag("poster-resume-${entry.favouriteKey}")
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = if (tv) 32.dp else 28.dp)
                    .padding(
                        start = 4.dp,
                        top = if (tv) 2.dp else 4.dp,
                        end = 4.dp,
                        bottom = if (tv) 6.dp else 8.dp,
                    ),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null description is used because the text beside the icon already says it.
                Icon(Icons.Default.PlayArrow, null, Modifier.size(if (tv) 20.dp else 14.dp), tint = frogAccent)
                Spacer(Modifier.width(3.dp))
                Text(
                    "Oglądaj dalej",
                    color = cinemaText,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium.copy(fontSize = if (tv) 15.sp else 11.sp),
                )
            }
            // The bar overlays the strip's bottom padding. A null progress draws an empty bar.
            CinemaProgress(progress ?: 0f, Modifier.align(Alignment.BottomCenter), height = 4.dp)
        }
    }
}
