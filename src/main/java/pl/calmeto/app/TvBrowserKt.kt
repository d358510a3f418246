/*
 * Builds a TV hero card for one entry by first deriving display strings from it: a validated year,
 * a formatted rating, a quality tag, a category pill and an edition label that the model supplies.
 * The composable then layers artwork on the right, beneath two gradient scrims, and places a text
 * column over the left side. Children of the outer Box draw in declaration order, so the artwork
 * and its scrims come first and the text paints over them.
 */
package pl.calmeto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Hero banner for the highlighted entry: artwork with gradients on the right,
// badges, title, meta line and plot on the left.
@Composable
fun PrimeTvHero(entry: Entry, model: TvModel, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(16.dp)
    // The label is cached and recomputed only when the entry, source, catalog or settings version
    // changes; other model state that editionLabel reads will not refresh it.
    val edition = remember(entry, model.source, model.catalog, model.settings.version) {
        model.editionLabel(entry)
    }
    // Only an exact four-digit value survives trimming: " 2021 " becomes "2021", while "2021-22"
    // or "n/a" become null and drop out of the meta line.
    val year = entry.year.trim().takeIf { it.length == 4 && it.all { char -> char.isDigit() } }
    // A null, zero or negative rating counts as missing; 8.44 becomes "★ 8.4", and the default
    // locale picks the decimal separator.
    val rating = entry.rating?.takeIf { it > 0.0 }?.let { "★ %.1f".format(it) }
    val quality = entry.quality.takeIf(String::isNotBlank)
    // Parts keep the order category, year, quality, rating, and null or blank ones are skipped,
    // giving e.g. "Filmy · 2021 · HD · ★ 8.4".
    val metaParts = listOfNotNull(entry.category.takeIf(String::isNotBlank), year, quality, rating)
    // Branch order sets precedence: category "Nowości" (any case) with quality "4k" gives "NOWOŚĆ
    // · 4K", without quality just "NOWOŚĆ", then the uppercased quality alone, and "POLECANE" as
    // the fallback.
    val pillText = when {
        entry.category.equals("Nowości", ignoreCase = true) && quality != null ->
            "NOWOŚĆ · " + quality.uppercase()
        entry.category.equals("Nowości", ignoreCase = true) -> "NOWOŚĆ"
        quality != null -> quality.uppercase()
        else -> "POLECANE"
    }

    // Clipping the outer box keeps the artwork and scrims inside the 16dp rounded corners.
    Box(
        modifier = modifier
            .clip(shape)
            .background(CinemaVoid)
            .testTag("prime-tv-hero"),
        contentAlignment = Alignment.TopStart,
    ) {
        // When both images are blank, no artwork layer is built and only the CinemaVoid background
        // shows.
        if (entry.backdrop.isNotBlank() || entry.poster.isNotBlank()) {
            // The artwork spans the right 68% of the width and the text column the left 58%, so
            // they overlap on 26% of the width, where the scrims fade the image into the
            // background.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(0.68f)
                    .align(Alignment.CenterEnd),
                contentAlignment = Alignment.TopStart,
            ) {
                TvBackdropArtwork(entry, Modifier.fillMaxSize())
                // This scrim runs from opaque CinemaVoid at the left edge to transparent, hiding
                // the seam between the artwork and the plain background.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    CinemaVoid,
                                    CinemaVoid.copy(alpha = 0.86f),
                                    CinemaVoid.copy(alpha = 0.25f),
                                    Color.Transparent,
                                ),
                            ),
                        ),
                )
                // This scrim darkens the lower part of the artwork up to 0.94 alpha.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Transparent,
                                    CinemaVoid.copy(alpha = 0.15f),
                                    CinemaVoid.copy(alpha = 0.94f),
                                ),
                            ),
                        ),
                )
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .fillMaxWidth(0.58f)
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // A 999dp radius exceeds half the pill height, so the badge renders as a full
                // capsule.
                Surface(color = FrogAccent, shape = RoundedCornerShape(999.dp)) {
                    Text(
                        pillText,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                        color = Color(0xFF0B1404),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 0.6.sp,
                    )
                }
                // A blank edition label produces no second badge, leaving only the pill.
                if (edition.isNotBlank()) {
                    Surface(color = Color(0x28FFFFFF), shape = RoundedCornerShape(999.dp)) {
                        Text(
                            edition,
                            modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                    }
                }
            }
            Text(
                entry.displayTitle,
                modifier = Modifier.testTag("prime-hero-title"),
                color = Color.White,
                fontSize = 36.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 40.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The meta Text is skipped entirely when empty, because an empty child would still get
            // an 8dp spacedBy gap.
            if (metaParts.isNotEmpty()) {
                Text(
                    metaParts.joinToString(" · "),
                    color = Color(0xFFD0DCE8),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // A blank plot is replaced by a one-line hint about pressing OK to open details and
            // holding OK to add the entry to the list.
            if (entry.plot.isNotBlank()) {
                Text(
                    entry.plot,
                    modifier = Modifier.testTag("prime-hero-plot"),
                    color = Color(0xFFB3C3D4),
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                Text(
                    "Naciśnij OK, aby otworzyć szczegóły i odtworzyć · Przytrzymaj OK, aby dodać do Mojej listy",
                    color = Color(0xFF8FA3B8),
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
