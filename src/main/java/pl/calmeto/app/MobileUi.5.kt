package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Home screen sections, each added only when it has something to show.
private fun LazyListScope.homeContentItems(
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
    library: MutableState<Boolean>,
    frequent: List<Entry>,
    channelLimit: Int,
    afterWatching: Entry?
) {
    // Items appear in call order, and each section has a fixed key, so scroll position stays with
    // a section when an earlier one, such as library-loading, appears or disappears. Keys must
    // stay unique within the list.
    if (!tv) item(key = "account") { accountItem(model) }
    model.libraryProgress?.let { progress ->
        item(key = "library-loading") { libraryLoadingItem(progress, rail, tv, hero) }
    }
    // This is the only item without a key, so it is tracked by position.
    if (source == null) item { fallbackItem(rail, model) }
    // The TV and phone heroes share the "hero" key because only one of them is ever added.
    if (tv) hero?.let { item(key = "hero") { heroTvItem(it, model, focusedHomeEntry, library) } }
    else hero?.let { item(key = "hero") { heroItem(it, model, library) } }
    if (continuing.isNotEmpty()) item(key = "continue") { continueItem(rail, continuing, model, focusedHomeEntry) }
    // Only channels controls whether this section shows; frequent is passed along even when empty.
    if (channels.isNotEmpty()) item(key = "channels") { channelsItem(rail, frequent, model, channels, channelLimit) }
    if (related.parts.isNotEmpty()) item(key = "parts") { partsItem(rail, related, model, focusedHomeEntry) }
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
        // Without a badge, the label fills the leftover width. With one, the label takes only what
        // it needs, so the badge stays beside it, and long labels still ellipsize.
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
            TextButton(
                it,
                modifier = if (tv) Modifier.height(28.dp) else Modifier,
                contentPadding = if (tv) PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                    else ButtonDefaults.TextButtonContentPadding
            ) {
                Text(if (tv) "Wszystkie ›" else "Wszystkie", style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
