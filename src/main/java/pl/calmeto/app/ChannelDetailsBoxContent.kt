/*
 * Builds a channel details panel that puts a preview area with playback controls next to, or
 * above, today's programme guide for one channel. The class holds the channel, the entry being
 * previewed, the model, the guide rows, a shared clock state and a reminder callback. invoke
 * measures the space it is given, picks a side-by-side or stacked layout, and passes those values
 * into preview and schedule. schedule scrolls to the first programme that has not ended and draws
 * each row through ScheduleItem, which reads the same now state to sort rows into running,
 * upcoming and past. Button presses go either to the model or to the remind callback.
 */
package pl.calmeto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A null playing means no preview is running, and every label and action below changes on that.
 * primary is the focus requester that the fullscreen button attaches to, and the guide retry
 * button sends focus back to it.
 */
internal class ChannelDetailsBoxContent(
    private val tv: Boolean,
    private val playing: Entry?,
    private val model: TvModel,
    private val entry: Entry,
    private val primary: FocusRequester,
    private val rows: List<Programme>,
    private val now: MutableLongState,
    private val remind: (Entry, Programme) -> Unit,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // TV is always wide; otherwise the box needs at least 650dp of width, so a 600dp-wide
        // portrait phone gets the stacked layout.
        val wide = tv || scope.maxWidth >= 650.dp
        // Compact only applies to the wide layout. For example, an 800×320dp landscape phone is
        // wide and compact, while the stacked layout is never compact.
        val compact = wide && scope.maxHeight < 350.dp
        if (wide) {
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                // The preview takes 45% of the row width and the guide takes the remaining 55%.
                Box(Modifier.weight(0.45f), contentAlignment = Alignment.TopStart) {
                    preview(compact, playing, model, entry, primary)
                }
                schedule(
                    rows,
                    now,
                    tv,
                    model,
                    entry,
                    playing,
                    remind,
                    primary,
                    Modifier
                        .weight(0.55f)
                        .fillMaxHeight(),
                )
            }
        } else {
            // In the stacked layout the preview keeps its natural height, and the guide's
            // weight(1f) gives it the rest of the column height.
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                preview(compact, playing, model, entry, primary)
                schedule(
                    rows,
                    now,
                    tv,
                    model,
                    entry,
                    playing,
                    remind,
                    primary,
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                )
            }
        }
    }

    @Composable
    private fun preview(
        compact: Boolean,
        playing: Entry?,
        model: TvModel,
        entry: Entry,
        primary: FocusRequester,
    ) {
        // When compact, the column fills the height so that the frame's weight(1f) can take
        // whatever the buttons leave. Otherwise the frame's height comes from its width through
        // the 16:9 ratio.
        Column(
            if (compact) {
                Modifier.fillMaxHeight()
            } else {
                Modifier
            },
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .then(
                        if (compact) Modifier.weight(1f) else Modifier.aspectRatio(16 / 9f),
                    ).background(Color.Black, CinemaSquare)
                    .testTag("channel-preview-frame"),
                contentAlignment = Alignment.Center,
            ) {
                // A running preview plays playing. Without one, the channel artwork sits at 55% of
                // the frame width with a 1.6 ratio.
                if (playing != null) {
                    ChannelPreview(model, playing)
                } else {
                    ChannelArtwork(entry, Modifier.fillMaxWidth(0.55f).aspectRatio(1.6f))
                }
            }
            // initialTvFocus ties this button to primary, which makes it the focus target that
            // schedule's retry action goes back to.
            Button(
                onClick = { playFull(playing, model, entry) },
                Modifier
                    .fillMaxWidth()
                    .initialTvFocus(primary)
                    .focusOutline()
                    .testTag("channel-fullscreen"),
            ) {
                Icon(Icons.Default.Fullscreen, null)
                Spacer(Modifier.width(8.dp))
                Text(if (playing != null) "Pełny ekran" else "Oglądaj", fontWeight = FontWeight.Bold)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Acts as a toggle: it stops the model while a preview runs, and otherwise starts
                // a preview of entry.
                OutlinedButton(
                    onClick = {
                        if (playing != null) model.stop() else model.previewChannel(entry)
                    },
                    Modifier
                        .then(if (compact) Modifier.weight(1f) else Modifier)
                        .focusOutline()
                        .testTag("channel-preview-toggle"),
                    contentPadding =
                        if (compact) {
                            PaddingValues(horizontal = 6.dp, vertical = 4.dp)
                        } else {
                            ButtonDefaults.ContentPadding
                        },
                ) {
                    // Compact buttons share the row with weight(1f) each, tighter padding, a 12sp
                    // font and shorter labels, with an icon standing in for the missing words.
                    if (compact) {
                        Icon(
                            if (playing != null) Icons.Default.Stop else Icons.Default.PlayArrow,
                            null,
                            Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(4.dp))
                    }
                    Text(
                        if (compact) {
                            if (playing != null) "Zatrzymaj" else "Podgląd"
                        } else {
                            if (playing != null) "Zatrzymaj podgląd" else "Uruchom podgląd"
                        },
                        fontSize = if (compact) 12.sp else 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // Sets livePreview to whether a preview is running before the version chooser
                // opens for entry.
                OutlinedButton(
                    onClick = {
                        model.livePreview = playing != null
                        model.chooseChannelVersion(entry)
                    },
                    Modifier
                        .then(if (compact) Modifier.weight(1f) else Modifier)
                        .focusOutline()
                        .testTag("channel-versions"),
                    contentPadding =
                        if (compact) {
                            PaddingValues(horizontal = 6.dp, vertical = 4.dp)
                        } else {
                            ButtonDefaults.ContentPadding
                        },
                ) {
                    if (compact) {
                        Icon(Icons.Default.Tune, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(4.dp))
                    }
                    Text("Wersje", fontSize = if (compact) 12.sp else 14.sp, maxLines = 1)
                }
            }
            // Any non-blank model message appears under the controls in the error colour.
            if (model.message.isNotBlank()) {
                Text(model.message, color = MaterialTheme.colorScheme.error)
            }
        }
    }

    @Composable
    private fun schedule(
        rows: List<Programme>,
        now: MutableLongState,
        tv: Boolean,
        model: TvModel,
        entry: Entry,
        playing: Entry?,
        remind: (Entry, Programme) -> Unit,
        primary: FocusRequester,
        modifier: Modifier,
    ) {
        // Remembered, so the scroll position survives recomposition, including each tick of now.
        val state = rememberLazyListState()
        // Scroll to the first programme that has not ended yet
        LaunchedEffect(rows.size, rows.firstOrNull()?.start) {
            // indexOfFirst returns -1 when every programme has ended, and coerceAtLeast(0) turns
            // that into the top of the list. With ends at 10:00, 11:00 and 12:00 and now at 10:30,
            // the target is index 1. The effect is keyed only on the row count and the first
            // start, so clock ticks never scroll the list again.
            if (rows.isNotEmpty()) {
                val target =
                    rows.indexOfFirst { programme ->
                        programme.end > now.longValue
                    }
                state.scrollToItem(target.coerceAtLeast(0))
            }
        }
        Column(
            modifier,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Program TV · dzisiaj",
                fontSize = if (tv) 22.sp else 20.sp,
                fontWeight = FontWeight.Bold,
            )
            // guideStates holds a string state per channel id. "loading" shows a progress bar even
            // when rows are already present.
            if (model.guideStates[entry.id] == "loading") {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // An empty list shows the loading text while state is "loading", and the "no programme
            // today" text in any other state.
            if (rows.isEmpty()) {
                Text(
                    if (model.guideStates[entry.id] ==
                        "loading"
                    ) {
                        "Wczytywanie ramówki…"
                    } else {
                        "Dostawca nie udostępnił dzisiejszego programu tego kanału."
                    },
                )
                // The retry button appears only for the "error" state.
                if (model.guideStates[entry.id] == "error") {
                    TextButton(
                        onClick = {
                            if (tv) {
                                // On TV, focus moves to the primary button before the refresh, so
                                // it lands there rather than on the retry button, which leaves the
                                // composition once the state stops being "error". Any exception
                                // from requestFocus is ignored, and the refresh still runs.
                                try {
                                    primary.requestFocus()
                                } catch (_: Throwable) {
                                }
                            }
                            model.refreshGuideChannel(entry)
                        },
                        Modifier.focusOutline().testTag("channel-guide-retry"),
                    ) { Text("Spróbuj ponownie") }
                }
            }
            // weight(1f) gives the list the column height left after the heading, the loader and
            // the empty-state text.
            LazyColumn(
                Modifier.weight(1f).testTag("channel-detail-guide"),
                state,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The key joins the index and the start time, so two programmes with the same
                // start at indices 3 and 4 still get distinct keys.
                itemsIndexed(rows, key = { i: Int, p -> "$i-${p.start}" }) { index, programme ->
                    ScheduleItem(
                        rows,
                        playing,
                        model,
                        entry,
                        remind,
                        now,
                        tv,
                        index,
                        programme,
                    )
                }
            }
        }
    }

}

/**
 * One guide row. The running programme shows its progress and opens the channel full screen; a
 * programme still to come sets a reminder; one that has ended only shows its times.
 */
@Composable
private fun ScheduleItem(
    rows: List<Programme>,
    playing: Entry?,
    model: TvModel,
    entry: Entry,
    remind: (Entry, Programme) -> Unit,
    now: MutableLongState,
    tv: Boolean,
    index: Int,
    programme: Programme,
) {
    // Both flags are recomputed from now on every recomposition, so a row moves from upcoming to
    // running to past as the clock state changes.
    val current = programme.isNow(now.longValue)
    // A strict comparison: a programme starting exactly at now is not upcoming and counts as
    // running only if isNow says so.
    val upcoming = programme.start > now.longValue
    // The programme right after the running one is marked as next.
    val next = rows.getOrNull(index - 1)?.isNow(now.longValue) == true
    // Past rows are drawn but stay not clickable, because clickable is enabled only for running or
    // upcoming rows.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (current) CinemaRaised else CinemaCard, CinemaSquare)
            .focusOutline()
            .clickable(enabled = current || upcoming) {
                // A running row opens the same full-screen playback as the preview button. An
                // upcoming row passes its programme to remind.
                if (current) playFull(playing, model, entry) else remind(entry, programme)
            }
            .padding(if (tv) 12.dp else 10.dp)
            .testTag("channel-programme-row-$index"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Start and end times are formatted by clock. The running row is bold in the main text
        // colour and the others are muted.
        Text(
            "${clock(programme.start)}–${clock(programme.end)}",
            color = if (current) CinemaText else CinemaMuted,
            fontWeight = if (current) FontWeight.Bold else null,
            fontSize = 13.sp,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(programme.title, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Comes from the next flag, so at most the single row after the running one shows this
            // label.
            if (next) Text("Następnie", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp)
            if (programme.description.isNotBlank()) {
                Text(
                    programme.description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // A 3dp bar fed by the programme's progress at the current time, shown only on the
            // running row.
            if (current) CinemaProgress(programme.progress(now.longValue), height = 3.dp)
        }
        // The running row gets the live badge, an upcoming row gets a reminder icon, and a past
        // row gets nothing.
        if (current) LiveBadge() else if (upcoming) Icon(Icons.Default.NotificationsNone, "Przypomnij")
    }
}
