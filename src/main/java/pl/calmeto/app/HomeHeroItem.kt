/*
 * Draws the large hero banner shown as an item in a home-screen lazy list. The entry's backdrop is
 * cropped to fill a fixed-height box, darkened by a gradient, and overlaid with badges, a title, a
 * metadata line, a progress bar and play and details buttons. HomeHeroItem reads resume position
 * and duration from the TvModel on each composition. Those two values decide the top badge text,
 * the time-left label and whether progress is drawn. The play button's label comes from
 * HomeHeroButtonContent, which repeats the same continue check against the model.
 */
package pl.calmeto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Duży baner na szczycie strony głównej: grafika pozycji z gradientem, tytuł,
// opis, postęp oglądania oraz przyciski odtwarzania i szczegółów.
internal class HomeHeroItem(private val entry: Entry, private val model: TvModel, private val library: MutableState<HomeLibrary>) {
    /**
     * An operator extension on LazyItemScope, so an instance is invoked like a function from
     * inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Box children are painted in declaration order: the image first, then the gradient, the
        // badges, and the text column on top.
        Box(
            Modifier
                .fillMaxWidth()
                .height(264.dp)
                .clip(CinemaSquare)
                .background(CinemaChrome)
                .border(1.dp, CinemaHairline, CinemaSquare)
                .testTag("home-hero"),
            contentAlignment = Alignment.TopStart,
        ) {
            // A blank backdrop, whether empty or whitespace, falls back to the poster. Crop fills
            // the whole box and cuts off any overflow. A null description keeps the image out of
            // accessibility announcements.
            AsyncImage(
                model = entry.backdrop.ifBlank { entry.poster },
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The overlay is clear at the top, 30% opaque at 30% of the height and 97% opaque at
            // the bottom, so the bottom-anchored text sits on a near-solid background.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.3f to CinemaVoid.copy(alpha = 0.30f),
                            1f to CinemaVoid.copy(alpha = 0.97f),
                        )
                    )
            )
            // Declared after the gradient, so the badges are drawn above it and are not darkened.
            PosterBadges(entry, false)
            // Pozycja wznowienia liczy się tylko wtedy, gdy pozycję można kontynuować.
            val resume = if (model.canContinue(entry)) model.resume(entry) else 0L
            // Read even when there is no resume position; it is used only together with a positive
            // resume.
            val duration = model.duration(entry)
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The label is "Kontynuuj" when resume > 0. Otherwise it is "OSTATNIO
                    // OGLĄDANE" if library.value.latest is non-null, and "W TWOJEJ BIBLIOTECE" if
                    // not. Reading library.value here makes the banner recompose when that state
                    // changes.
                    CinemaBadge(if (resume > 0L) "Kontynuuj" else if (library.value.latest != null) "OSTATNIO OGLĄDANE" else "W TWOJEJ BIBLIOTECE", kind = BadgeKind.LIVE)
                }
                Text(
                    entry.displayTitle,
                    Modifier.testTag("home-hero-title"),
                    color = CinemaText,
                    fontSize = 24.sp,
                    lineHeight = 29.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.headlineLarge.copy(fontWeight = FontWeight.ExtraBold),
                )
                // Blank parts are dropped before joining, so no stray separators appear. With year
                // "2021", a blank category, resume 600 and duration 3000, the line reads "2021 ·
                // Zostało " followed by durationLabel(2400).
                Text(
                    listOf(entry.year, entry.category, if (resume > 0L && duration > resume) "Zostało ${durationLabel(duration - resume)}" else "")
                        .filter(String::isNotBlank)
                        .joinToString(" · "),
                    color = CinemaMuted,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                )
                // The fraction is resume / duration, for example 600 / 3000 = 0.2. The duration >
                // 0 check keeps the division away from zero.
                if (resume > 0L && duration > 0L) CinemaProgress(resume / duration.toFloat())
                // weight(1f) gives the play button all the width left beside the 44dp details
                // button.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Keyed on model and entry, so the same lambda instance is kept across
                    // recompositions until either changes. A series has no stream of its own, so
                    // its episodes are chosen on the details screen.
                    val playHero: () -> Unit = remember(model, entry) { { if (entry.section == Section.SERIES) model.detail(entry) else model.play(entry) } }
                    // The 44dp minimum height matches the size of the details icon button next to
                    // it.
                    CinemaButton(playHero, Modifier.weight(1f).heightIn(min = 44.dp).focusOutline().testTag("home-hero-play"), icon = Icons.Default.PlayArrow, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)) {
                        HomeHeroButtonContent(model, entry)
                    }
                    // Keyed like playHero, so the lambda is reused until model or entry changes.
                    // Unlike play, it opens details for every section.
                    val details: () -> Unit = remember(model, entry) { { model.detail(entry) } }
                    CinemaIconButton(details, Icons.Default.Info, "Szczegóły", Modifier.focusOutline(CinemaSquare).testTag("home-hero-details"), size = 44.dp)
                }
            }
        }
    }
}

/**
 * Asks the model again rather than taking a resume value. "Wznów" therefore shows under the same
 * condition that produces the "Kontynuuj" badge.
 */
@Composable
fun HomeHeroButtonContent(model: TvModel, entry: Entry) =
    Text(if (model.canContinue(entry) && model.resume(entry) > 0L) "Wznów" else "Odtwórz", maxLines = 1, overflow = TextOverflow.Ellipsis)
