/*
 * Draws one channel row in a mobile list, followed by a thin divider. The row shows the channel
 * number, its artwork, the title, an optional tags line and the current programme, then an options
 * button and a favourite heart. Tapping the row calls model.detail, the options button stores the
 * entry in model.channelOptions, and the heart calls model.toggle. The heart's fill comes from
 * model.isInSelectedList.
 */
package pl.calmeto.app

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MobileChannel(entry: Entry, model: TvModel) {
    // The click handler, test tag and padding are chained onto this modifier, so all of them apply
    // across the full row width.
    val focusModifier = Modifier
        .fillMaxWidth()
        .focusOutline()
    Row(
        modifier = focusModifier
            .clickable { model.detail(entry) }
            .testTag("mobile-item-${entry.favouriteKey}")
            .padding(vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = entry.number.toString(),
            style = MaterialTheme.typography.labelMedium,
            color = FrogAccent,
            modifier = Modifier.width(28.dp),
        )
        // The width is fixed at 72dp and the 16:10 ratio makes the height 45dp, so every row's
        // artwork is the same size.
        ChannelArtwork(
            entry = entry,
            modifier = Modifier
                .width(72.dp)
                .aspectRatio(16f / 10f)
                .border(1.dp, CinemaHairline, CinemaCardShape),
        )
        // Weight 1 gives this column whatever width the fixed-size items leave. A long title is
        // then cut off with an ellipsis instead of pushing the buttons off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = entry.displayTitle,
                color = CinemaText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The tags line is left out when the string is empty or only whitespace.
            model.channelVersionTags(entry).takeIf { it.isNotBlank() }?.let { tags ->
                Text(tags, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, maxLines = 1)
            }
            ChannelProgramme(entry = entry, model = model)
        }
        // This only stores the entry in model.channelOptions. Any follow-up depends on code that
        // reads that property.
        IconButton(onClick = { model.channelOptions = entry }) {
            Icon(
                painterResource(R.drawable.ic_mobile_options),
                null,
                Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        // The heart is filled when isInSelectedList is true and outlined otherwise.
        IconButton(onClick = { model.toggle(entry) }) {
            Icon(
                if (model.isInSelectedList(entry)) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = "Dodaj lub usuń z mojej listy",
                modifier = Modifier.size(22.dp),
                tint = inkOr(MaterialTheme.colorScheme.primary),
            )
        }
    }
    // The divider is a sibling of the Row, placed in the caller's layout.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
}
