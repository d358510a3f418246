/*
 * Renders a labelled horizontal row of poster cards that ends in a "show more" card, and both that
 * card and the section title call the same more callback. Cell width and prefetch lookahead both
 * depend on TV mode. On TV the column count comes from tvCatalogColumns for the measured width,
 * and elsewhere fixed values are used. The lazy row's scroll state also drives PrefetchArtwork,
 * and a remembered rail focus helper is attached to the row.
 */
package pl.calmeto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// A titled horizontal row of posters, ending in a "show more" card.
@Composable fun PosterRail(
  label: String,
  entries: List<Entry>,
  model: TvModel,
  onFocus: ((Entry) -> Unit)? = null,
  more: () -> Unit,
) {
  // TV mode uses 6dp between the title and the row instead of 10dp.
  Column(Modifier.testTag("poster-rail-$label"), verticalArrangement = Arrangement.spacedBy(if (LocalTvMode.current) 6.dp else 10.dp)) {
    SectionTitle(label, more = more)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
      val tv = LocalTvMode.current
      // On TV the row width minus 16dp and the 14dp gaps is split evenly. For example, maxWidth
      // 960dp with 5 columns gives (960 - 16 - 56) / 5 = 177.6dp per cell, so tvCols must be
      // positive for the division.
      val tvCols = if (tv) tvCatalogColumns(model.settings, maxWidth) else 4
      // On TV the cells share the rail width between the columns; phones use a fixed width.
      val railCell = if (tv)
        (maxWidth - 16.dp - 14.dp * (tvCols - 1)) / tvCols
      else
        118.dp
      // PrefetchArtwork receives a lambda instead of the index, so it reads firstVisibleItemIndex
      // at its own time and follows scrolling.
      val railState = rememberLazyListState()
      // Fetch the poster art ahead of the scroll position.
      PrefetchArtwork(entries, { railState.firstVisibleItemIndex }, if (tv) tvCols else 3, 6)
      // The focus helper is remembered for this rail and applied to the row through the railFocus
      // modifier.
      val railFocus = rememberRailFocus()
      LazyRow(
        Modifier.railFocus(railFocus).testTag("home-rail-$label"), railState,
        contentPadding = PaddingValues(4.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        // Lazy list keys must be unique, so two entries sharing a favouriteKey, or an entry key
        // equal to "show-more", would break the list.
        items(entries, key = { it.favouriteKey }) { entry ->
          Box(Modifier.width(railCell)) {
            // Focus is forwarded only on TV or tablet.
            PosterCard(entry, model.canContinue(entry), click = { model.detail(entry) },
              titleMaxLines = if (tv) 1 else 2,
              onFocus = { if (tv || tablet()) onFocus?.invoke(entry) })
          }
        }
        // The trailing card takes the same railCell width as the posters, so it lines up with
        // them.
        item(key = "show-more") {
          // The same interaction source is passed to clickable below, so the focus it collects is
          // the card's own focus.
          val moreInteraction = remember { MutableInteractionSource() }
          val moreFocused by moreInteraction.collectIsFocusedAsState()
          Column(Modifier.width(railCell).testTag("rail-show-more-$label"), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center) {
            // The box is clipped before its background is drawn, so the fill keeps the card shape,
            // and indication is null so focus shows only through the border and tvFocusScale.
            Box(Modifier
              .aspectRatio(2f / 3f)
              .fillMaxWidth()
              .clip(CinemaCardShape)
              // A thicker accent ring marks the focused card.
              .border(if (moreFocused) 2.dp else 1.dp,
                if (moreFocused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
                CinemaCardShape)
              .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
              .tvFocusScale(1.05f, CinemaCardShape)
              .clickable(interactionSource = moreInteraction, indication = null, onClick = more),
              contentAlignment = Alignment.Center) {
              Text("Show\nmore", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            }
            Spacer(Modifier.height(5.dp))
            // This invisible one-line text, together with the 5dp spacer, reserves a
            // caption-height line under the box.
            Text(label, maxLines = 1, color = Color.Transparent, style = MaterialTheme.typography.labelSmall)
          }
        }
      }
    }
  }
}
