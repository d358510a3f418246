/*
 * Draws one catalogue card in one of three layouts: a wide prime card for non-live posters, a
 * poster card (portrait for titles, landscape for channels), or a compact channel row. Every
 * layout shares one focus flag, which drives the animated lift, the border, the marquee titles and
 * the z-order, and one click and long-press pair. When a model is passed, it supplies the resume
 * progress, the channel version tags and the programme block. Without a model, those parts are
 * simply left out.
 */
package pl.calmeto.app

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

/**
 * The body reads only selected, compact, onClick, onOptions and canContinue. The older parameters
 * matter only through these defaults, so a role-named argument always overrides its older
 * counterpart. For example, passing open and onClick together runs onClick.
 */
@Composable
fun TvEntry(
    entry: Entry,
    favourite: Boolean = false,
    poster: Boolean = true,
    modifier: Modifier = Modifier,
    open: () -> Unit = {},
    toggle: () -> Unit = {},
    channelSummary: String? = null,
    posterHeight: Dp? = null,
    continuing: Boolean = false,
    model: TvModel? = null,
    titleSlotHeight: Dp? = null,
    primeCard: Boolean = false,
    // The home channel card and the related titles name these by their role.
    selected: Boolean = favourite,
    compact: Boolean = !poster,
    onClick: () -> Unit = open,
    onOptions: () -> Unit = toggle,
    canContinue: Boolean = continuing,
) {
    // This is set only by onFocusChanged on the outermost clickable. The remember call has no key,
    // so the flag stays with this call site even if a different entry is rendered there.
    var focused by remember { mutableStateOf(false) }
    val shape = CinemaSquare
    // This goes from 0 to 1 over 140 ms when focus arrives and back when it leaves. It is read
    // only inside the graphicsLayer blocks, so each animation frame updates the layer instead of
    // recomposing the card.
    val liftProgress = animateFloatAsState(
        targetValue = if (focused) 1f else 0f,
        animationSpec = tween(durationMillis = 140, easing = FastOutSlowInEasing),
        label = "tv-card-focus"
    )
    // The theme accent colours the generic card's focused border, at 75% alpha, and both of its
    // shadow colours.
    val accent = MaterialTheme.colorScheme.primary
    // This is handed to railDim in both card layouts, together with a lambda that reads focused at
    // the moment railDim calls it.
    val rail = LocalRailFocus.current
    // This is null when there is no model. It serves only as a remember key, so a new statsVersion
    // forces the progress to be recomputed.
    val programmeCycle = model?.statsVersion
    // Recomputed only when the entry, the model's statsVersion or the continuing flag changes, so
    // a new statsVersion refreshes the bar. It yields null when not continuing, with no model, or
    // when duration is null or not above zero, which also avoids dividing by zero. Example: resume
    // 1800 and duration 3600 give 0.5.
    val progress = remember(entry, programmeCycle, canContinue) {
        // canContinue is checked first, so model.duration and model.resume are never called for
        // cards that are not continuing.
        if (!canContinue || model == null) return@remember null
        val duration = model.duration(entry)?.takeIf { it > 0L }
            ?: return@remember null
        model.resume(entry).toFloat() / duration.toFloat()
    }
    // Only non-live entries shown as posters with primeCard take this wide layout. Its early
    // return skips the generic card below, so changes to the generic card don't reach prime cards.
    if (!compact && primeCard && entry.section != Section.LIVE) {
        // The same rounded shape feeds the layer shadow, the border and the clip, so all three
        // follow the same corners. This shape is separate from CinemaSquare, which the generic
        // card uses.
        val cardShape = RoundedCornerShape(10.dp)
        // A focused prime card rises to z-index 2, one above a focused generic card. Its scaled
        // edges and shadow therefore draw over its neighbours.
        Column(
            modifier = modifier
                .onFocusChanged { focused = it.isFocused }
                .zIndex(if (focused) 2f else 0f)
                .combinedClickable(
                    interactionSource = null,
                    indication = null,
                    onLongClickLabel = "Dodaj lub usuń z mojej listy",
                    onLongClick = onOptions,
                    onClick = onClick
                ),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Border comes before clip, so the artwork is clipped to the rounded corners while the
            // border keeps its full width.
            Box(
                modifier = Modifier.fillMaxWidth().railDim(rail) { focused }
                    .graphicsLayer {
                        // The card scales from 1.0 to 1.04 and its shadow grows from 0 to 10dp as
                        // focus animates in. clip stays false so the layer shape does not cut off
                        // the shadow.
                        val t = liftProgress.value
                        val liftScale = 0.04f * t + 1f
                        scaleX = liftScale
                        scaleY = liftScale
                        shadowElevation = 10.dp.toPx() * t
                        this.shape = cardShape
                        clip = false
                        ambientShadowColor = Color.White
                        spotShadowColor = Color.White
                    }
                    .border(
                        width = if (focused) 2.5.dp else 1.dp,
                        color = if (focused) Color.White else Color(0x28FFFFFF),
                        shape = cardShape
                    )
                    .clip(cardShape)
                    .background(Color(0xFF101620))
                    .then(
                        if (posterHeight != null) Modifier.height(posterHeight) else Modifier.aspectRatio(1.78f)
                    )
                    .testTag("poster-cover-${entry.favouriteKey}")
            ) {
                // Without a backdrop or a poster, only the dark background is shown.
                if (entry.backdrop.isNotBlank() || entry.poster.isNotBlank()) {
                    // TvBackdropArtwork receives the entry as soon as either image field is
                    // non-blank, so it gets the entry even when only a poster is present.
                    TvBackdropArtwork(entry, Modifier.fillMaxSize())
                }
                // Badges are drawn after the artwork so they sit on top of it inside the Box.
                PosterBadges(entry, canContinue, progress)
            }
            // The title keeps to one line and ends with an ellipsis while unfocused. Once focused,
            // it starts scrolling after 1200 ms at 32 dp per second and pauses 1500 ms between
            // passes. Focus also makes it white and bold.
            Text(
                text = entry.displayTitle,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 2.dp)
                    .then(
                        if (focused) Modifier.basicMarquee(
                            iterations = Int.MAX_VALUE,
                            repeatDelayMillis = 1500,
                            initialDelayMillis = 1200,
                            velocity = 32.dp
                        ) else Modifier
                    )
                    .testTag("tv-title-${entry.favouriteKey}"),
                color = if (focused) Color.White else Color(0xFFD9E3EC),
                fontSize = 14.sp,
                fontWeight = if (focused) FontWeight.Bold else FontWeight.SemiBold,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // Skipping the generic card here keeps the prime card from being drawn twice.
        return
    }
    // propagateMinConstraints passes the caller's minimum size on to the inner Column, so the card
    // fills the cell it is given instead of shrinking to its content.
    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .zIndex(if (focused) 1f else 0f)
            .combinedClickable(
                interactionSource = null,
                indication = null,
                onLongClickLabel = "Dodaj lub usuń z mojej listy",
                onLongClick = onOptions,
                onClick = onClick
            ),
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = true
    ) {
        // This inner Column carries the lift, the border and the background. Its padding is 3 dp
        // around a poster, so the artwork nearly fills the frame, and 12 dp around the compact
        // channel row.
        Column(
            modifier = Modifier.railDim(rail) { focused }
                .graphicsLayer {
                    // Same lift as the prime card but with an 8dp shadow tinted with the theme
                    // accent rather than white.
                    val t = liftProgress.value
                    val liftScale = 0.04f * t + 1f
                    scaleX = liftScale
                    scaleY = liftScale
                    shadowElevation = 8.dp.toPx() * t
                    this.shape = shape
                    clip = false
                    ambientShadowColor = accent
                    spotShadowColor = accent
                }
                .border(
                    width = if (focused) 2.dp else 1.dp,
                    color = if (focused) accent.copy(alpha = .75f) else CinemaHairline,
                    shape = shape
                )
                .background(color = if (focused) CinemaRaised else CinemaCard, shape = shape)
                .padding(if (!compact) 3.dp else 12.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // In the poster branch, the compact flag always comes from the caller or defaults to
            // !poster.
            if (!compact) {
                // A fixed posterHeight overrides the aspect ratio. Otherwise channels use 1.78:1
                // and titles use 2:3, so a 120 dp wide title poster is 180 dp tall. The clip comes
                // before the background, so the fill takes the CinemaSquare corners.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("poster-cover-${entry.favouriteKey}")
                        .then(
                            if (posterHeight != null) Modifier.height(posterHeight)
                            else Modifier.aspectRatio(
                                if (entry.section == Section.LIVE) 1.78f
                                else 2f / 3f
                            )
                        )
                        .clip(CinemaSquare)
                        .background(CinemaChrome),
                    contentAlignment = Alignment.Center
                ) {
                    // Channel cards always draw ChannelArtwork, whatever the poster field holds.
                    // The text fallback and the media artwork below apply only to non-live
                    // entries.
                    if (entry.section == Section.LIVE) {
                        ChannelArtwork(entry, Modifier.fillMaxSize())
                        // The live badge and the version tag share a single row in the top-start
                        // corner, 5 dp from the edges. The channel number takes the opposite
                        // corner.
                        val channelBadgeModifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(5.dp)
                        Row(
                            modifier = channelBadgeModifier,
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The live badge uses BadgeKind.LIVE, unlike the tag and number badges
                            // next to it, which are built with the default kind.
                            CinemaBadge(
                                "Na żywo",
                                Modifier,
                                BadgeKind.LIVE,
                                9
                            )
                            // Only the text before the first " · " is shown. A tag without that
                            // separator is shown whole.
                            model
                                ?.channelVersionTags(entry)
                                ?.takeIf(String::isNotBlank)
                                ?.let { tag ->
                                    CinemaBadge(
                                        text = tag.substringBefore(" · "),
                                        size = 9
                                    )
                                }
                        }
                        // Numbers of zero or below get no badge. The number is zero-padded to
                        // three digits, so 7 shows as "CH 007" and 1234 as "CH 1234".
                        if (entry.number > 0) {
                            // The CH badge sits in the top-end corner at the same size 9 and 5 dp
                            // inset as the row opposite, so the two stay level.
                            CinemaBadge(
                                "CH %03d".format(entry.number),
                                Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(5.dp),
                                size = 9
                            )
                        }
                    } else if (entry.poster.isBlank()) {
                        // With no poster image, the title fills the cover area in up to three
                        // lines, centred by the Box alignment.
                        Text(
                            entry.displayTitle,
                            Modifier.padding(8.dp),
                            color = CinemaMuted,
                            maxLines = 3,
                            style = MaterialTheme.typography.titleSmall
                        )
                    } else {
                        // TvMediaArtwork is reached only for non-live entries with a non-blank
                        // poster, and it fills the whole cover.
                        TvMediaArtwork(entry, Modifier.fillMaxSize())
                    }
                    // Drawn after any artwork, so the badges stay visible over the image.
                    PosterBadges(entry, canContinue, progress)
                    // The year is shown only when it is exactly four digits after trimming. "1999
                    // " shows as 1999, while "199x" or "2001-02" are hidden.
                    val posterYear = entry.year.trim()
                        .takeIf { it.length == 4 && it.all(Char::isDigit) }
                    // Live entries never get a year badge. The section check repeats here because
                    // the year code runs after the artwork branches for every poster card.
                    if (entry.section != Section.LIVE && posterYear != null) {
                        // The first padding sets the pill 4 dp in from the corner. The background
                        // and border then draw the pill, and the last padding spaces the text
                        // inside it.
                        val yearModifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp)
                            .background(CinemaGlass, CinemaBadgeShape)
                            .border(1.dp, CinemaHairline, CinemaBadgeShape)
                            .padding(horizontal = 5.dp, vertical = 1.dp)
                        Text(
                            posterYear,
                            Modifier
                                .then(yearModifier)
                                .semantics {
                                    // Screen readers announce this label in place of the bare year
                                    // digits.
                                    contentDescription = "Rok produkcji: $posterYear"
                                }
                                .testTag("poster-year-${entry.favouriteKey}"),
                            color = CinemaMuted,
                            maxLines = 1,
                            style = CinemaBadgeText
                        )
                    }
                }
                // Channel cards put their title under the artwork, using a different layout from
                // the titles' fixed-height slot.
                if (entry.section == Section.LIVE) {
                    // The number is printed whatever its value, so number 0 reads "0 · Name" even
                    // though the CH badge is hidden for it.
                    Text(
                        "${entry.number} · ${entry.displayTitle}",
                        Modifier
                            .padding(top = 2.dp)
                            .fillMaxWidth()
                            .padding(horizontal = 3.dp, vertical = 1.dp)
                            .then(
                                if (focused) Modifier.basicMarquee(
                                    iterations = Int.MAX_VALUE,
                                    repeatDelayMillis = 1500,
                                    initialDelayMillis = 1200,
                                    velocity = 32.dp
                                ) else Modifier
                            )
                            .testTag("tv-title-${entry.favouriteKey}"),
                        color = CinemaText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 17.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                } else {
                    // With fontScale 1.0 the height is 19 + 10 = 29dp, so the 30dp floor wins. At
                    // 1.3 it is about 34.7dp. A non-null titleSlotHeight overrides both.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            // Without a fixed slot, grow the title row with the system font scale
                            .height(titleSlotHeight ?: maxOf(30.dp, 19.dp * LocalDensity.current.fontScale + 10.dp))
                            .padding(top = 2.dp)
                            .padding(horizontal = 8.dp)
                            .testTag("tv-title-slot-${entry.favouriteKey}"),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // While unfocused, the title is drawn at 86% alpha. Focus brings it to
                        // full opacity and starts the marquee.
                        Text(
                            entry.displayTitle,
                            Modifier
                                .fillMaxWidth()
                                .then(
                                    if (focused) Modifier.basicMarquee(
                                        iterations = Int.MAX_VALUE,
                                        repeatDelayMillis = 1500,
                                        initialDelayMillis = 1200,
                                        velocity = 32.dp
                                    ) else Modifier
                                )
                                .testTag("tv-title-${entry.favouriteKey}"),
                            color = if (focused) CinemaText else CinemaText.copy(alpha = .86f),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 19.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // When a programme model is present it takes the place of channelSummary. The
                // summary line shows only without a model.
                if (entry.section == Section.LIVE && model != null) {
                    // The programme block keeps at least 64 dp of height, so channel cards stay
                    // the same height even when the programme content is shorter.
                    ChannelProgramme(
                        entry = entry,
                        model = model,
                        modifier = Modifier
                            .padding(start = 3.dp, end = 3.dp, bottom = 4.dp)
                            .heightIn(min = 64.dp)
                    )
                } else if (entry.section == Section.LIVE && !channelSummary.isNullOrBlank()) {
                    // The isNullOrBlank check in the condition smart-casts channelSummary to a
                    // non-null String here.
                    Text(
                        channelSummary,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontSize = 12.sp
                    )
                }
            } else {
                // The compact row lays out the number, the artwork, the text column and,
                // optionally, a star, spaced 16 dp apart. The text column takes whatever width is
                // left through its weight.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // The 42 dp minimum width means numbers short enough to fit leave the artwork
                    // starting at the same x position in every row.
                    Text(entry.number.toString(), color = FrogAccent, fontSize = 24.sp, modifier = Modifier.widthIn(min = 42.dp))
                    // The artwork is 96 dp wide at a 1.6 ratio, which makes it 60 dp tall. That
                    // height also sets the row's height unless the text column is taller.
                    ChannelArtwork(entry, Modifier.width(96.dp).aspectRatio(1.6f))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        // Only this title scrolls when focused. The second line below always stays
                        // ellipsized.
                        Text(
                            entry.displayTitle,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(
                                    if (focused) Modifier.basicMarquee(
                                        iterations = Int.MAX_VALUE,
                                        repeatDelayMillis = 1500,
                                        initialDelayMillis = 1200,
                                        velocity = 32.dp
                                    ) else Modifier
                                )
                                .testTag("tv-title-${entry.favouriteKey}")
                        )
                        // A non-null channelSummary replaces the category. Version tags are added
                        // only when non-blank.
                        Text(
                            listOfNotNull(
                                channelSummary ?: entry.category,
                                model?.channelVersionTags(entry)?.takeIf(String::isNotBlank)
                            ).joinToString("  ·  "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                    // Only the list-row layout shows the favourite star. The poster layouts never
                    // read favourite.
                    if (selected) {
                        // The star is a text glyph in the accent colour, so it takes its place in
                        // the row's 16 dp spacing after the text column.
                        Text("★", color = FrogAccent, fontSize = 22.sp)
                    }
                }
            }
        }
    }
}
