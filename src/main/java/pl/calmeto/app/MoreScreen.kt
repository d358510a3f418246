/*
 * Builds two Compose pieces for the touch layout: a channel card and the "More" menu list. Neither
 * keeps state of its own. Each reads what it shows from its arguments and reacts to taps by
 * writing into the shared TvModel. The card sets channelOptions or calls detail, and the menu sets
 * screen to a string key. Two small helpers read and write the value of a MutableState<Boolean>.
 */
package pl.calmeto.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Triple

/**
 * Returns the current value held by the given state.
 */
private fun readCategories(categories: MutableState<Boolean>) = categories.value

/**
 * Assigning value notifies Compose readers of this state, so they recompose.
 */
private fun writeCategories(categories: MutableState<Boolean>, value: Boolean) {
  categories.value = value
}

/** Touch card for a channel: tap opens its details, long press or the overflow button opens channel options. */
@Composable
fun TouchChannelCard(entry: Entry, model: TvModel) = Column(
  Modifier.fillMaxWidth()
    .clip(CinemaCardShape)
    .cinemaCard()
    .combinedClickable(
      onLongClick = { model.channelOptions = entry },
      onClick = { model.detail(entry) },
    )
    .testTag("mobile-item-${entry.favouriteKey}")
    .padding(4.dp),
) {
  // An aspect ratio of 1.6 fixes height from width, so a card 320dp wide gets artwork 200dp tall.
  ChannelArtwork(entry, Modifier.fillMaxWidth().aspectRatio(1.6f))
  Row(verticalAlignment = Alignment.CenterVertically) {
    // Setting minLines and maxLines both to 2 gives every card a title block of the same height.
    // Short titles are padded and long ones end in an ellipsis.
    Text(
      "${entry.number} · ${entry.displayTitle}",
      Modifier.weight(1f),
      maxLines = 2,
      minLines = 2,
      fontSize = 14.sp,
      fontWeight = FontWeight.Medium,
      overflow = TextOverflow.Ellipsis,
    )
    // Does the same as the card's long press, giving a plain tap route to the channel options.
    IconButton(onClick = { model.channelOptions = entry }) {
      Icon(imageVector = Icons.Default.MoreVert, contentDescription = null)
    }
  }
  // The 64dp minimum keeps the programme area from shrinking when there is little to show.
  ChannelProgramme(entry, model, Modifier.heightIn(min = 64.dp))
}

/** The "More" tab: shortcuts to settings, sources, the TV guide, reminders and downloads. */
@Composable
fun MoreScreen(model: TvModel) {
  // Each Triple holds a screen key, an icon and a visible label. Only the key reaches the model
  // and the test tag; the label text is shown as written.
  val entries = listOf(
    Triple("settings", Icons.Default.Settings, "Ustawienia"),
    Triple("sources", Icons.AutoMirrored.Filled.PlaylistPlay, "Moje konto"),
    Triple("guide", Icons.Default.DateRange, "Program TV"),
    Triple("reminders", Icons.Default.Notifications, "Przypomnienia"),
    Triple("downloads", Icons.Default.Download, "Pobrane"),
  )
  LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
    item {
      Text(
        "More",
        fontSize = MaterialTheme.typography.titleLarge.fontSize,
        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
        modifier = Modifier.padding(bottom = 8.dp, top = 4.dp),
      )
    }
    // Destructures each Triple. Tapping the third row sets model.screen to "guide", and that row
    // is tagged "more-guide".
    items(entries) { (key, icon, label) ->
      ListItem(
        headlineContent = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingContent = { Icon(imageVector = icon, contentDescription = null) },
        trailingContent = { Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
        modifier = Modifier.fillMaxWidth().clickable { model.screen = key }.testTag("more-$key"),
      )
    }
    // Adds room below the last row, on top of the list's 16dp content padding.
    item { Spacer(Modifier.height(8.dp)) }
  }
}
