/*
 * Shows a channel's details, either inside a dialog window or inline, with its programme guide and
 * an optional live video preview. ChannelDetails asks the model for the entry's guide and keeps a
 * clock in epoch seconds that ticks every 30 seconds. It passes the guide rows, the clock and a
 * reminder action down to ChannelDetailsContent, which puts a back header above a constrained box.
 * The back handler, the window dismiss and the header button all call closeDetails. ChannelPreview
 * gets a player from the model by key, tracks loading and error state through a listener, and
 * stops playback when the app goes to the background.
 */
package pl.calmeto.app

import android.app.Activity
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

@Composable
fun ChannelDetails(
    model: TvModel,
    entry: Entry,
    dialog: Boolean = true,
) {
    val tv = LocalTvMode.current
    val detailFocus = remember { FocusRequester() }
    // Starts at the current time, so the guide has a clock value before the first 30-second tick.
    val guideClock = remember { mutableLongStateOf(System.currentTimeMillis() / 1_000) }

    // Keyed on entry id and source, so switching channel or source asks for the guide again, while
    // plain recompositions don't.
    LaunchedEffect(entry.id, model.source) {
        model.ensureChannelGuide(entry)
    }

    // Refreshes the guide clock every 30 seconds.
    LaunchedEffect(Unit) {
        // The loop never exits by itself; it ends when ChannelDetails leaves composition and
        // LaunchedEffect cancels its coroutine.
        while (true) {
            delay(30_000)
            guideClock.longValue = System.currentTimeMillis() / 1_000
        }
    }

    // A channel with no guide yet gives an empty list, so the content still renders, just with no
    // rows.
    val rows = model.guideData[entry.id].orEmpty()
    // Non-null only while live preview is on and the playing entry belongs to the LIVE section.
    val live = model.playing?.takeIf { model.livePreview && it.section == Section.LIVE }
    val reminderAction = rememberReminderAction(model)
    BackHandler {
        closeDetails(model)
    }

    if (dialog) {
        DetailsWindow({ closeDetails(model) }) {
            ChannelDetailsContent(tv, entry, model, live, detailFocus, rows, guideClock, reminderAction)
        }
    } else {
        ChannelDetailsContent(tv, entry, model, live, detailFocus, rows, guideClock, reminderAction)
    }
}

/**
 * Playback is stopped only when it is a preview. After playFull has cleared livePreview, closing
 * leaves full playback running.
 */
private fun closeDetails(model: TvModel) {
    if (model.livePreview) {
        model.stop()
    }
    model.closeDetail()
}

/**
 * Clears livePreview first, so a later closeDetails won't stop the stream. A new playback request
 * is made only when no live preview is playing, so a running preview carries on instead of
 * restarting.
 */
internal fun playFull(
    live: Entry?,
    model: TvModel,
    entry: Entry,
) {
    model.livePreview = false
    if (live == null) model.requestPlayback(entry)
}

@Composable
private fun ChannelDetailsContent(
    tv: Boolean,
    entry: Entry,
    model: TvModel,
    live: Entry?,
    detailFocus: FocusRequester,
    rows: List<Programme>,
    guideClock: MutableLongState,
    reminderAction: (Entry, Programme) -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize().testTag("channel-details")) {
        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(if (tv) 24.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PageBack(
                "${entry.number} · ${entry.displayTitle}",
                { closeDetails(model) },
                "channel-detail-back",
            )

            // The result of ChannelDetailsBoxContent is invoked with this BoxWithConstraintsScope,
            // which gives it the box's size constraints.
            BoxWithConstraints(Modifier.weight(1f)) {
                ChannelDetailsBoxContent(
                    tv,
                    live,
                    model,
                    entry,
                    detailFocus,
                    rows,
                    guideClock,
                    reminderAction,
                )(this)
            }
        }
    }
}

@Composable
fun ChannelPreview(
    model: TvModel,
    entry: Entry,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // With no playback account, nothing is composed.
    val account = model.playbackAccount ?: return
    // For example, sourceKey "a", favouriteKey "b" and url "u" give "a|b|u". Changing any part
    // rebuilds the player, error and loading state.
    val key = "${account.sourceKey}|${entry.favouriteKey}|${entry.url}"
    val player =
        remember(key) {
            model.playbackPlayer(key) {
                createPlaybackPlayer(context, model, entry)
            }
        }
    val error = remember(key) { mutableStateOf("") }
    // Starts in the loading state unless the player returned for this key is already STATE_READY.
    val loading = remember(key) { mutableStateOf(player.playbackState != Player.STATE_READY) }

    DisposableEffect(player, lifecycle) {
        val listener =
            ChannelPreviewListener(
                context = context,
                entry = entry,
                model = model,
                errorState = error,
                loadingState = loading,
                player = player,
            )
        player.addListener(listener)
        // Stops on ON_STOP except while the activity is changing configuration, such as on
        // rotation. A context that is not an Activity always stops.
        val observer =
            LifecycleEventObserver { _, event ->
                if (
                    event == Lifecycle.Event.ON_STOP &&
                    (context as? Activity)?.isChangingConfigurations != true
                ) {
                    model.stop()
                }
            }
        lifecycle.addObserver(observer)
        // The effect's dispose handle receives everything registered above.
        ChannelPreviewDisposable(lifecycle, observer, player, listener, model, context)
    }

    Box(Modifier.fillMaxSize()) {
        // update re-attaches the player on recomposition, and onRelease detaches it so a released
        // view no longer holds the player.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    useController = false
                    isFocusable = false
                    // Blocks focus inside the video view, so D-pad focus stays on the Compose
                    // controls.
                    descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    this.player = player
                }
            },
            update = { view -> view.player = player },
            onRelease = { view -> view.player = null },
        )
        // Once an error message is set, the spinner is hidden and the error text takes its place.
        if (loading.value && error.value.isBlank()) {
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp).align(Alignment.Center),
            )
        }
        if (error.value.isNotBlank()) {
            Text(
                text = error.value,
                modifier =
                    Modifier
                        .align(Alignment.Center)
                        .padding(12.dp)
                        .background(Color(0xCC000000)),
                color = Color.White,
            )
        }
    }
}
