/*
 * Builds the home screen's lazy list: homeContentItems picks which sections to add, and each
 * private composable renders one of them. Most sections wrap a PosterRail in the shared rail
 * modifier, write the focused title into focusedHomeEntry and open a tab through model.tab from
 * their "more" action. The order of the item calls is the order on screen. The string keys let the
 * lazy list keep each section's identity across recompositions. They must stay distinct, because
 * the lazy list rejects duplicate keys.
 */
package pl.calmeto.app

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Home screen sections, each added only when it has something to show.
fun LazyListScope.homeContentItems(
    tv: Boolean,
    model: TvModel,
    source: Source?,
    hero: Entry?,
    continuing: List<Entry>,
    channels: List<Entry>,
    related: RelatedTitles,
    suggestions: List<Entry>,
    orderedSeries: List<Entry>,
    rail: Modifier,
    focusedHomeEntry: MutableState<Entry?>,
    library: MutableState<HomeLibrary>,
    frequent: List<Entry>,
    channelLimit: Int,
    afterWatching: Entry?
) {
    // The account pill appears only on touch devices; TV has no such row.
    if (!tv) item(key = "account") { accountItem(model) }
    // The loading bar is present only while model.libraryProgress is non-null, and the progress
    // value is passed through unchanged.
    model.libraryProgress?.let { progress ->
        item(key = "library-loading") { libraryLoadingItem(progress, rail, tv, hero) }
    }
    // This item has no key, so the lazy list identifies it by position, and it shows only when
    // there is no source.
    if (source == null) item { fallbackItem(rail, model) }
    // Both hero variants share the key "hero", which is safe because only one branch runs for a
    // given tv value.
    if (tv) hero?.let { item(key = "hero") { heroTvItem(it, model, focusedHomeEntry, library) } }
    else hero?.let { item(key = "hero") { heroItem(it, model, library) } }
    // Each item here runs only after its own non-empty check, so the first() calls inside the item
    // functions cannot throw.
    if (continuing.isNotEmpty()) item(key = "continue") { continueItem(rail, continuing, model, focusedHomeEntry) }
    if (channels.isNotEmpty()) item(key = "channels") { channelsItem(rail, frequent, model, channels, channelLimit) }
    if (related.parts.isNotEmpty()) item(key = "parts") { partsItem(rail, related, model, focusedHomeEntry) }
    // The rail title depends on afterWatching, while its entries come from related.similar.
    if (related.similar.isNotEmpty()) item(key = "similar") { similarItem(rail, afterWatching, related, model, focusedHomeEntry) }
    if (suggestions.isNotEmpty()) item(key = "movies") { moviesItem(rail, suggestions, model, focusedHomeEntry) }
    if (orderedSeries.isNotEmpty()) item(key = "series") { seriesItem(rail, orderedSeries, model, focusedHomeEntry, library) }
}

/// Section header: bold label, optional alert badge, optional trailing "Wszystkie" button.
@Composable
fun SectionTitle(label: String, badge: String? = null, more: (() -> Unit)? = null) {
    val tv = LocalTvMode.current
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // With no badge, the label fills the leftover width and pushes the button to the row's
        // end. With a badge, label and spacer both have weight 1, so each is offered half the
        // leftover width, and the label is not stretched to its half.
        Text(
            label,
            Modifier.weight(1f, fill = badge == null),
            color = CinemaText,
            fontSize = if (tv) 19.sp else 18.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-0.2).sp,
            lineHeight = 24.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        badge?.let {
            CinemaBadge(it, kind = BadgeKind.ALERT)
            Spacer(Modifier.weight(1f, fill = false))
        }
        more?.let {
            // On TV, the fixed 28dp height and zero vertical padding keep the button no taller
            // than the title text.
            TextButton(
                it,
                modifier = if (tv) Modifier.height(28.dp) else Modifier,
                contentPadding = if (tv) PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                    else ButtonDefaults.TextButtonContentPadding
            ) {
                // Only the TV label carries the arrow.
                Text(if (tv) "Wszystkie ›" else "Wszystkie", style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

// A device counts as a tablet from 600dp of smallest width, as in DeviceReports.
fun tablet(): Boolean = Resources.getSystem().configuration.smallestScreenWidthDp >= 600

/**
 * The account row is just the model's SourcePill.
 */
@Composable
private fun accountItem(model: TvModel) = SourcePill(model)

// On TV with a hero the list has no top padding, so the bar keeps itself clear of the top bar drawn over it.
@Composable
private fun libraryLoadingItem(progress: Float, rail: Modifier, tv: Boolean, hero: Entry?) =
    LibraryLoadingBar(progress, rail.then(if (tv && hero != null) Modifier.padding(top = 56.dp) else Modifier))

@Composable
private fun fallbackItem(rail: Modifier, model: TvModel) {
    Column(rail.fillMaxWidth().testTag("home-sign-in"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Zaloguj się, aby zobaczyć kanały, filmy i seriale.", color = CinemaMuted)
        // Setting model.screen to "sources" is how this prompt leads to sign-in.
        CinemaButton({ model.screen = "sources" }, Modifier.focusOutline()) { Text("Zaloguj się") }
    }
}

// On TV the hero only shows the focused or spotlighted title; the rails below take the focus.
@Composable
private fun heroTvItem(entry: Entry, model: TvModel, focusedHomeEntry: MutableState<Entry?>, library: MutableState<HomeLibrary>) =
    PrimeTvHero(entry, model, Modifier.fillMaxWidth().height(270.dp).padding(top = 44.dp))

/**
 * HomeHeroItem is built and then invoked with the LazyItemScope as receiver, which is why this
 * function extends LazyItemScope.
 */
@Composable
private fun LazyItemScope.heroItem(entry: Entry, model: TvModel, library: MutableState<HomeLibrary>) =
    with(HomeHeroItem(entry, model, library)) { invoke() }

/**
 * The "more" action opens the section of the first continuing entry, not a fixed tab.
 */
@Composable
private fun continueItem(rail: Modifier, continuing: List<Entry>, model: TvModel, focusedHomeEntry: MutableState<Entry?>) =
    Box(rail) { PosterRail("Kontynuuj oglądanie", continuing, model, { focusedHomeEntry.value = it }) { model.tab(continuing.first().section) } }

// Frequently watched channels come first, then the rest of the list up to the limit.
@Composable
private fun channelsItem(rail: Modifier, frequent: List<Entry>, model: TvModel, channels: List<Entry>, channelLimit: Int) {
    val tv = LocalTvMode.current
    // TV cards are more than twice as wide, 320dp against 140dp.
    val cardWidth = if (tv) 320.dp else 140.dp
    // distinctBy keeps the first occurrence, so frequent order wins. For example, frequent [A, B]
    // with channels [B, C, D] and a limit of 3 gives A, B, C. A limit of zero leaves only the
    // "more" card.
    val shown = (frequent + channels).distinctBy { it.favouriteKey }.take(channelLimit)
    Column(rail, verticalArrangement = Arrangement.spacedBy(if (tv) 6.dp else 10.dp)) {
        SectionTitle("Kanały") { model.tab(Section.LIVE) }
        LazyRow(Modifier.testTag("home-channels"), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The distinctBy step above guarantees the favouriteKey keys are unique within this
            // row.
            items(shown, key = { it.favouriteKey }) {
                // On TV, HomeChannelCardContent returns a composable that is called at once; touch
                // cards get their width from a wrapping Box instead.
                if (tv) HomeChannelCardContent(it, model, cardWidth)() else Box(Modifier.width(cardWidth)) { TouchChannelCard(it, model) }
            }
            // The "more" card is appended even when no channels survive the limit, and it is
            // handed the item scope directly.
            item(key = "more-LIVE") { HomeMoreLiveCardContent(cardWidth, model)(this) }
        }
    }
}

/**
 * Like the continuing rail, this one opens the section of its first entry.
 */
@Composable
private fun partsItem(rail: Modifier, related: RelatedTitles, model: TvModel, focusedHomeEntry: MutableState<Entry?>) =
    Box(rail) { PosterRail("Pozostałe części", related.parts, model, { focusedHomeEntry.value = it }) { model.tab(related.parts.first().section) } }

@Composable
private fun similarItem(rail: Modifier, afterWatching: Entry?, related: RelatedTitles, model: TvModel, focusedHomeEntry: MutableState<Entry?>) =
    Box(rail) {
        // For example, an afterWatching title X yields "Podobne do: X", and a null afterWatching
        // gives plain "Podobne".
        PosterRail(afterWatching?.let { "Podobne do: ${it.displayTitle}" } ?: "Podobne", related.similar, model, { focusedHomeEntry.value = it }) {
            model.tab(related.similar.first().section)
        }
    }

/**
 * Unlike the rails above, this one always opens the movies tab, whatever the entries' sections.
 */
@Composable
private fun moviesItem(rail: Modifier, suggestions: List<Entry>, model: TvModel, focusedHomeEntry: MutableState<Entry?>) =
    Box(rail) { PosterRail("Filmy dla Ciebie", suggestions, model, { focusedHomeEntry.value = it }) { model.tab(Section.MOVIES) } }

// With a recently watched series the rail starts from it, so it is titled as the user's own.
@Composable
private fun seriesItem(rail: Modifier, orderedSeries: List<Entry>, model: TvModel, focusedHomeEntry: MutableState<Entry?>, library: MutableState<HomeLibrary>) =
    Box(rail) {
        PosterRail(if (library.value.hasRecentSeries) "Twoje seriale" else "Seriale", orderedSeries, model, { focusedHomeEntry.value = it }) {
            model.tab(Section.SERIES)
        }
    }
