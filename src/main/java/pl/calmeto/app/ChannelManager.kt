/*
 * Renders the screens for ordering channels, all driven by a shared TvModel. A toolbar button
 * names the active channel list. An options dialog for one channel is shown while
 * model.channelOptions is set, and its reorder action switches model.screen to "channel-manager".
 * The manager lists model.channels() with up/down buttons and a position dialog. Each move goes
 * through model.moveChannel with a zero-based target, and the list is re-read on recomposition.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The label is the name of the watch list whose id equals activeChannelListId, falling back to
 * "Listy kanałów" when no list matches. In TV mode the button is 28dp tall with no vertical
 * padding and 12sp text.
 */
@Composable fun ChannelListsButton(model: TvModel) { val tv = LocalTvMode.current; OutlinedButton(onClick = model::openChannelLists, modifier = Modifier.then(if (tv) Modifier.height(28.dp) else Modifier).focusOutline().testTag("channel-lists"), contentPadding = if (tv) PaddingValues(horizontal = 10.dp, vertical = 0.dp) else ButtonDefaults.ContentPadding) { Text(model.watchLists.firstOrNull { it.id == model.activeChannelListId }?.name ?: "Listy kanałów", fontSize = if (tv) 12.sp else 14.sp) } }
/**
 * Clearing channelOptions is what hides the dialog. The favourite toggle leaves the dialog open,
 * so its label flips in place. The other two actions clear channelOptions before opening list
 * editing or switching screen. Initial TV focus goes to the favourite button.
 */
@Composable fun ChannelActionsDialog(model: TvModel) { val item = model.channelOptions ?: return; val focus = remember { FocusRequester() }; AlertDialog(onDismissRequest = { model.channelOptions = null }, confirmButton = { TextButton(onClick = { model.channelOptions = null }, Modifier.focusOutline()) { Text("Zamknij") } }, title = { Text(item.displayTitle) }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { OutlinedButton(onClick = { model.toggle(item) }, modifier = Modifier.fillMaxWidth().initialTvFocus(focus).focusOutline().testTag("channel-favourite")) { Text(if (model.isFavourite(item)) "Usuń z ulubionych" else "Dodaj do ulubionych") }; OutlinedButton(onClick = { model.channelOptions = null; model.editLists(item) }, modifier = Modifier.fillMaxWidth().focusOutline().testTag("channel-add-list")) { Text("Dodaj do listy…") }; OutlinedButton(onClick = { model.channelOptions = null; model.screen = "channel-manager" }, modifier = Modifier.fillMaxWidth().focusOutline()) { Text("Zmień kolejność") } } }) }
/**
 * moving holds the entry whose position dialog is open, and position holds that dialog's raw text.
 * In move, the coroutine waits one frame so that layoutInfo reflects the new order. It then
 * scrolls so two rows sit above the target: target 7 scrolls to item 5, and target 1 is clamped to
 * item 0.
 */
@Composable fun ChannelManager(model: TvModel) { var moving by remember { mutableStateOf<Entry?>(null) }; var position by remember { mutableStateOf("") }; val channels = model.channels(); val tv = LocalTvMode.current; val listState = rememberLazyListState(); val scope = rememberCoroutineScope()
    // After the next frame, scroll unless the moved channel is already visible away from the list edges
    fun move(item: Entry, target: Int) { model.moveChannel(item, target); scope.launch { withFrameNanos {}; val visible = listState.layoutInfo.visibleItemsInfo; if (visible.any { it.index == target } && visible.firstOrNull()?.index != target && visible.lastOrNull()?.index != target) return@launch; listState.scrollToItem((target - 2).coerceAtLeast(0)) } }; Column(Modifier.fillMaxSize().padding(16.dp)) { PageBack("Twoje kanały") { model.tab(Section.LIVE) }; ChannelListsButton(model); Text("Zmień kolejność strzałkami lub wpisz pozycję. We własnym układzie numery pilota odpowiadają pozycjom 1, 2, 3…", Modifier.padding(vertical = 10.dp), style = MaterialTheme.typography.bodySmall)
    // The reset action is offered only while activeChannelListId is null.
    if (model.activeChannelListId == null) TextButton(onClick = model::resetChannelOrder, Modifier.focusOutline()) { Text("Przywróć domyślną kolejność list kanałów") }
    // For an empty list, the button clears the list selection and returns to the live tab. The
    // empty LazyColumn below is still laid out.
    if (channels.isEmpty()) { Text("Ta lista jest pusta. Wybierz kanały i dodaj je przez ich opcje."); TextButton({ model.selectChannelList(null); model.tab(Section.LIVE) }, Modifier.focusOutline()) { Text("Pokaż wszystkie kanały") } }
    // Rows are keyed by favouriteKey, so keys must be unique and a row keeps its identity as it
    // moves. Up and down targets are clamped to 0..lastIndex, and the buttons are disabled at the
    // ends. "Przenieś" prefills the dialog with the one-based position, index + 1.
    LazyColumn(Modifier.weight(1f).testTag("channel-order-scroll"), state = listState, verticalArrangement = Arrangement.spacedBy(6.dp)) { itemsIndexed(channels, key = { _, item -> item.favouriteKey }) { index, item -> Row(Modifier.fillMaxWidth().padding(vertical = if (tv) 3.dp else 0.dp).testTag("channel-order-row"), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { Text("${index + 1}.", Modifier.width(42.dp).testTag("channel-number")); Text(item.displayTitle, style = MaterialTheme.typography.titleSmall, maxLines = 2, modifier = Modifier.weight(1f)); TextButton({ move(item, (index - 1).coerceAtLeast(0)) }, Modifier.testTag("channel-move-up").focusOutline(), index > 0) { Text("W górę") }; TextButton({ move(item, (index + 1).coerceAtMost(channels.lastIndex)) }, Modifier.testTag("channel-move-down").focusOutline(), index < channels.lastIndex) { Text("W dół") }; TextButton({ position = "${index + 1}"; moving = item }, Modifier.testTag("channel-position").focusOutline()) { Text("Przenieś") } } } }
    }
    // Copying moving into entry lets the lambdas use it without null checks. Input keeps digits
    // only and at most five of them, so toIntOrNull cannot overflow, and empty text gives null.
    // Save is enabled only for 1..channels.size: with 12 channels "15" is rejected, while "3"
    // moves the entry to index 2. This path calls moveChannel directly, without the scroll done by
    // move.
    val entry = moving; if (entry != null) { val requested = position.toIntOrNull(); AlertDialog({ moving = null }, confirmButton = { Button({ if (requested != null) model.moveChannel(entry, requested - 1); moving = null }, Modifier.focusOutline().testTag("channel-position-save"), requested in 1..channels.size) { Text("Przenieś") } }, dismissButton = { TextButton({ moving = null }, Modifier.focusOutline()) { Text("Anuluj") } }, title = { Text("Nowa pozycja") }, text = { Column { Text(entry.displayTitle); OutlinedTextField(position, { position = it.filter(Char::isDigit).take(5) }, Modifier.testTag("channel-position-value"), label = { Text("1–${channels.size}") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)) } }) }
}
