/*
 * Shows a TV channel switcher with a channel list on the left and, when the guide has focus, a
 * panel on the right listing the highlighted channel's programmes. The highlighted channel is
 * stored as a favouriteKey and turned back into a list index on each recomposition. The guide rows
 * are that channel's programmes, merged across its variants and cut to the current local day. All
 * remote keys go through one preview handler on the root Row, which takes focus after the first
 * frame. The keys can browse, watch, set reminders or close.
 */
package pl.calmeto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.ZoneId

/**
 * now is in epoch seconds. consumed receives the native key code of every handled key-down,
 * including repeats. close is called when watching, on Back from the list, and on Menu from the
 * list.
 */
@Composable
fun TvChannelOverlay(
    model: TvModel, playing: Entry, now: Long, startWithGuide: Boolean, modifier: Modifier = Modifier,
    consumed: (Int) -> Unit, close: () -> Unit,
) {
    val channels = model.channels(); val playingKey = model.channelCanonicalKey(playing)
    // Keyed on playingKey, so the highlight snaps back to the playing channel whenever playback
    // switches.
    val selected = remember(playingKey) { mutableStateOf(playingKey) }
    val selectedIndex = channels.indexOfFirst { it.favouriteKey == selected.value }
    // If the selected key is no longer in the list, the index falls back to the playing channel.
    // If that is missing too, it falls back to 0. An empty list gives -1, which is coerced to 0.
    val index = (if (selectedIndex >= 0) selectedIndex else channels.indexOfFirst { it.favouriteKey == playingKey })
        .coerceAtLeast(0)
    // With an empty channel list, getOrNull(0) is null and the playing entry itself is shown.
    val channel = channels.getOrNull(index) ?: playing
    // Not keyed, so guide focus survives moving between channels.
    val focusGuide = remember { mutableStateOf(startWithGuide) }
    val zone = ZoneId.systemDefault()
    val today = Instant.ofEpochSecond(now).atZone(zone).toLocalDate()
    // Recomputed only when the channel, the guide data or the local day changes.
    val guideRows = remember(channel.favouriteKey, model.guideData, today) {
        val start = today.atStartOfDay(zone).toEpochSecond()
        val end = today.plusDays(1).atStartOfDay(zone).toEpochSecond()
        // Keeps programmes that overlap the local day [start, end), so a show from 23:30 to 01:00
        // appears on both days. Rows are deduplicated by start and title, because several variants
        // can carry the same programme.
        model.channelVariants(channel).flatMap { model.guideData[it.id].orEmpty() }
            .filter { it.start < end && it.end > start }
            .distinctBy { it.start to it.title }.sortedBy { it.start }
    }
    // Resets to null on each channel change, so the guide falls back to the programme now airing.
    val focusedProgrammeStart = remember(channel.favouriteKey) {
        mutableStateOf<Long?>(null)
    }
    // Prefers the row whose start matches the saved start. Otherwise it takes the first row not
    // yet ended. If every row has ended, or the guide is empty, -1 is coerced to 0, and
    // focusedProgramme is null only for an empty guide.
    val programmeIndex = guideRows.indexOfFirst {
        focusedProgrammeStart.value?.let { saved -> it.start == saved } == true
    }.takeIf { it >= 0 } ?: guideRows.indexOfFirst { it.end > now }.coerceAtLeast(0)
    val focusedProgramme = guideRows.getOrNull(programmeIndex)
    val reminder = rememberReminderAction(model)
    // The channel list opens with the selected row about three rows down, e.g. index 10 shows row
    // 7 first.
    val root = remember { FocusRequester() }; val channelListState = rememberLazyListState(initialFirstVisibleItemIndex = (index - 3).coerceAtLeast(0)); val guideListState = rememberLazyListState()
    // Clamps to the list bounds, so PageDown eight rows from near the end lands on the last
    // channel. The index is recomputed on the next composition.
    fun browse(delta: Int) { if (channels.isNotEmpty()) selected.value = channels[(index + delta).coerceIn(0, channels.lastIndex)].favouriteKey }
    fun watch() { model.watchChannel(channel); close() }
    // Waits one frame so the Row carrying focusRequester is laid out before focus is requested.
    // runCatching absorbs the exception if it is still unattached.
    LaunchedEffect(Unit) { withFrameNanos { }; runCatching { root.requestFocus() } }
    LaunchedEffect(index) {
        val visible = channelListState.layoutInfo.visibleItemsInfo
        // Re-scrolls when the selected row is off screen, or sits on the first or last visible row
        // with more channels beyond. The scroll puts it back three rows from the top.
        if (visible.none { it.index == index } || visible.first().index == index && index > 0 || visible.last().index == index && index < channels.lastIndex) channelListState.scrollToItem((index - 3).coerceAtLeast(0))
    }
    LaunchedEffect(channel.favouriteKey, programmeIndex, guideRows.size) {
        if (guideRows.isNotEmpty()) {
            // Leaves one earlier programme visible above the focused one.
            guideListState.scrollToItem((programmeIndex - 1).coerceAtLeast(0))
        }
    }
    // Restarting on each channel change cancels the pending delay, so fast browsing only fetches
    // the guide for the channel the user stops on.
    LaunchedEffect(channel.favouriteKey) { delay(300); model.ensureChannelGuide(channel) }
    val handledKeys = setOf(Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight, Key.DirectionCenter, Key.Enter, Key.Menu, Key.Back, Key.PageUp, Key.PageDown)
    Row(modifier.focusRequester(root).onPreviewKeyEvent { event ->
        val key = event.key
        if (key in handledKeys && event.type == KeyEventType.KeyDown) {
            // first is false for auto-repeated presses. Moving repeats while a key is held, but
            // watch, reminder and close act once.
            consumed(event.nativeKeyEvent.keyCode); val first = event.nativeKeyEvent.repeatCount == 0
            when (key) {
                // Moves the saved start to the previous row. At the top, the index is coerced to 0
                // and the focus stays put.
                Key.DirectionUp -> if (focusGuide.value) {
                    guideRows.getOrNull((programmeIndex - 1).coerceAtLeast(0))?.let {
                        focusedProgrammeStart.value = it.start
                    }
                } else browse(-1)
                Key.DirectionDown -> if (focusGuide.value) {
                    guideRows.getOrNull((programmeIndex + 1).coerceAtMost(guideRows.lastIndex))?.let {
                        focusedProgrammeStart.value = it.start
                    }
                } else browse(1)
                // Page keys only page the channel list. In the guide they are consumed and do
                // nothing.
                Key.PageUp -> if (!focusGuide.value) browse(-8)
                Key.PageDown -> if (!focusGuide.value) browse(8)
                // Opens the guide even when it has no rows, so the empty-state message can show.
                Key.DirectionRight -> { focusGuide.value = true }
                Key.DirectionLeft -> if (focusGuide.value) { focusGuide.value = false }
                // In the guide, a programme that has not started yet gets a reminder. Otherwise
                // the highlighted channel is watched, which covers list focus, an empty guide, and
                // current or past programmes.
                Key.DirectionCenter, Key.Enter -> if (first) {
                    focusedProgramme?.takeIf { focusGuide.value && it.start > now }?.let {
                        reminder(channel, it)
                    } ?: watch()
                }
                // In the guide, Menu only sets reminders for future programmes. From the list, it
                // closes the overlay and then asks the model to play the channel.
                Key.Menu -> if (first) {
                    if (focusGuide.value) { focusedProgramme?.takeIf { it.start > now }?.let { reminder(channel, it) } }
                    else { close(); model.requestPlayback(channel) }
                }
                // Back first leaves the guide and only closes the overlay from the list.
                Key.Back -> if (first) { if (focusGuide.value) focusGuide.value = false else close() }
            }
        }
        // Returns true for handled keys on both key-down and key-up, so their key-ups never reach
        // other handlers. Unlisted keys pass through.
        key in handledKeys
    }.focusable().semantics { stateDescription = "${channel.number} ${channel.displayTitle}${if (focusGuide.value) ", program: ${focusedProgramme?.title.orEmpty()}" else ""}" }.testTag("tv-channel-overlay")) {
        Column(Modifier.fillMaxHeight().fillMaxWidth(.36f).background(CinemaChrome.copy(alpha = .95f)).border(1.dp, CinemaHairline).padding(top = 20.dp, bottom = 12.dp).testTag("overlay-channel-list")) {
            // Position counter, 1-based, e.g. the third of 40 channels shows 3/40.
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) { Text("Kana\u0142y", color = CinemaText, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, modifier = Modifier.weight(1f)); Text("${index + 1}/${channels.size}", color = CinemaMuted, fontSize = 12.sp) }
            // Keyed by favouriteKey so rows keep their identity when the list changes.
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), channelListState, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { itemsIndexed(channels, key = { _, item -> item.favouriteKey }) { i, item ->
                val active = item.favouriteKey == playingKey; val focused = i == index ; val program = model.channelNow(item, now)
                // The playing channel gets the accent fill and the selected channel gets the
                // accent border. The two can be the same row.
                Row(Modifier.fillMaxWidth().background(when { active -> FrogAccent; focused -> CinemaRaised; else -> CinemaChrome.copy(alpha = 0f) }).border(2.dp, if (focused) FrogAccent else CinemaChrome.copy(alpha = 0f)).testTag("overlay-channel-${item.id}").padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.size(42.dp, 30.dp).background(CinemaRaised), contentAlignment = Alignment.Center) { if (item.poster.isNotBlank()) AsyncImage(item.poster, null, Modifier.fillMaxSize().padding(2.dp), contentScale = ContentScale.Fit) }
                    Column(Modifier.weight(1f)) { Text(item.displayTitle, color = if (active) CinemaVoid else CinemaText, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis); Text(program?.title ?: "Brak informacji o programie", color = if (active) CinemaVoid.copy(alpha = .65f) else CinemaMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                }
            } }
            // The hint line switches between the guide controls and the list controls.
            Text("${if (focusGuide.value) "◄ Kanały   ▲▼ Audycje   OK Oglądaj / Przypomnij   Wstecz" else "▲▼ Kanały   ► Program   OK Oglądaj   Menu Wersje   Wstecz Zamknij"}", color = CinemaMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
        }
        if (focusGuide.value) Column(Modifier.fillMaxHeight().fillMaxWidth(.42f).background(CinemaVoid.copy(alpha = .92f)).padding(start = 8.dp, top = 20.dp, end = 12.dp, bottom = 12.dp).testTag("overlay-programmes")) {
            Text("${channel.number} · ${channel.displayTitle}", color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp).testTag("overlay-programmes-channel-${channel.id}"))
            // With no rows, a "loading" state or no state yet shows the downloading text, and
            // "error" shows the unavailable text. Any other state says the provider gave nothing
            // for today.
            if (guideRows.isEmpty()) Text(when (model.guideStates[channel.id]) { "loading", null -> "Pobieranie programu…"; "error" -> "Program chwilowo niedostępny. OK: oglądaj kanał"; else -> "Dostawca nie udostępnił programu na dzisiaj. OK: oglądaj kanał" }, color = CinemaText, fontSize = 13.sp, modifier = Modifier.padding(10.dp).testTag("overlay-programmes-empty")) else LazyColumn(Modifier.weight(1f).fillMaxWidth(), guideListState, verticalArrangement = Arrangement.spacedBy(4.dp)) { itemsIndexed(guideRows, key = { _, item -> "${item.start}|${item.title}" }) { i, item ->
                val active = i == programmeIndex
                // Removes tags and a few HTML entities before display. A title that ends up blank
                // gets a fallback label.
                val visibleTitle = item.title.replace(Regex("<[^>]*>"), "").replace("&nbsp;", " ").replace("&amp;", "&").replace("&quot;", "\"").replace("&#039;", "'").replace("&apos;", "'").trim().ifBlank { "Bez nazwy" }
                Column(Modifier.fillMaxWidth().background(if (active) FrogAccent else Color.Transparent).border(2.dp, if (active) FrogAccent else Color.Transparent).testTag("overlay-programme-${item.start}-${i}").padding(horizontal = 12.dp, vertical = 8.dp)) {
                    // Progress of the focused row, e.g. start 1000, end 4600, now 2800 gives
                    // 1800/3600 = 0.5. A future programme gives a negative value, clamped to 0.
                    // coerceAtLeast(1) prevents division by zero, and the bar is drawn only when
                    // end is after start.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) { Text("${clock(item.start)} - ${clock(item.end)}", color = if (active) CinemaVoid.copy(alpha = .7f) else FrogAccent, fontWeight = FontWeight.Bold, fontSize = 12.sp); val progress = if (active) ((now - item.start).toFloat() / (item.end - item.start).coerceAtLeast(1)).coerceIn(0f,1f) else 0f; if (active && item.end > item.start) Box(Modifier.weight(1f).height(3.dp).background(CinemaText.copy(alpha = .25f))) { Box(Modifier.fillMaxWidth(progress).height(3.dp).background(CinemaVoid)) } }
                    Text(visibleTitle, modifier = Modifier.padding(top = 2.dp), color = if (active) CinemaVoid else Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                    // Only the focused programme shows its description, at most two lines.
                    if (active && item.description.isNotBlank()) Text(localizedDescription(item.description), modifier = Modifier.padding(top = 3.dp), color = CinemaText.copy(alpha = .88f), fontSize = 10.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            } }
        }
    }
}
