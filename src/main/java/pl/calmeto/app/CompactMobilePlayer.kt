/*
 * Draws the phone player's overlay and its options sheet on top of a media3 Player.
 * CompactMobilePlayer picks between full controls and a slim clock-and-logo header from the
 * visible and locked flags. The full controls are a top bar, a centre play/pause with episode
 * skips, and a bottom seek bar or caption. Touches go straight to the Player, and showControls is
 * called after each one. MobilePlayerOptions builds a bottom sheet whose items depend on the
 * entry's section, version count, player volume and device picture-in-picture support. Both read
 * model.settings by key and share model.playerLocked as the lock flag.
 */
package pl.calmeto.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.SwipeVertical
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player

/**
 * position and duration must be in the same unit that player.seekTo takes, milliseconds, because
 * the slider value is passed straight to seekTo. The overlay state (visible, locked, error) is
 * decided by the caller; this function only reads it, except that the unlock and back buttons
 * change the model directly.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompactMobilePlayer(
    model: TvModel,
    entry: Entry,
    player: Player,
    isPlaying: Boolean,
    visible: Boolean,
    locked: Boolean,
    portrait: Boolean,
    position: Long,
    duration: Long,
    now: Long,
    error: String,
    programme: Programme?,
    next: Programme?,
    modifier: Modifier,
    status: PlaybackStatus,
    seekable: Boolean,
    toggleFullscreen: () -> Unit,
    showControls: () -> Unit,
    openOptions: () -> Unit,
    retry: () -> Unit,
    previous: Entry? = null,
    following: Entry? = null,
    switchEpisode: (Entry) -> Unit = {}
) {
    // Read once per composition and used by both branches below, so changing the "clock" setting
    // shows or hides the clock in the full top bar and in the slim header alike.
    val showClock = model.settings.bool("clock")
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // Locking hides every control even when visible is true; the unlock button further down is
        // drawn outside this check, so it is the only way back from the locked state.
        if (visible && !locked) {
            Row(
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color(0xB0000000), Color.Transparent)))
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                    .height(48.dp)
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back calls model.stop directly instead of going through a callback from the
                // caller.
                IconButton(onClick = model::stop, modifier = Modifier.size(44.dp).testTag("player-back")) {
                    Icon(Icons.Default.ArrowBack, "Wstecz", tint = Color.White)
                }
                // The weighted column takes all spare width even when it is empty, which keeps the
                // logo, settings and fullscreen buttons pushed to the right edge.
                Column(Modifier.weight(1f).padding(horizontal = 4.dp)) {
                    if (showClock) Text(clock(now), color = Color.White, fontSize = 14.sp, modifier = Modifier.testTag("player-clock"))
                }
                if (model.settings.bool("playerLogo")) PlayerBrand(Modifier.padding(horizontal = 4.dp).testTag("player-brand"))
                IconButton(onClick = openOptions, modifier = Modifier.size(44.dp).testTag("player-settings")) {
                    Icon(Icons.Default.Settings, "Ustawienia odtwarzania", tint = Color.White)
                }
                IconButton(onClick = toggleFullscreen, modifier = Modifier.size(44.dp).testTag("player-fullscreen")) {
                    // In portrait the button offers entering fullscreen; in any other orientation
                    // it offers leaving it, and the same toggleFullscreen callback handles both.
                    Icon(if (portrait) Icons.Default.Fullscreen else Icons.Default.FullscreenExit, if (portrait) "Pełny ekran" else "Zwiń ekran", tint = Color.White)
                }
            }
            Row(Modifier.align(Alignment.Center), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                // Episode skipping exists only for series; previous goes on the left with true and
                // following on the right with false, and either may be null.
                if (entry.section == Section.SERIES) EpisodeSkipButton(previous, true, switchEpisode)
                IconButton(
                    onClick = {
                        if (player.isPlaying) player.pause() else player.resumePlayback()
                        showControls()
                    },
                    modifier = Modifier
                        .size(64.dp)
                        .background(CinemaVoid.copy(alpha = 0.55f), CinemaSquare)
                        .border(1.dp, CinemaTrack, CinemaSquare)
                        .testTag("player-pause")
                ) {
                    Icon(
                        if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        if (isPlaying) "Pauza" else "Wznów",
                        modifier = Modifier.size(40.dp),
                        tint = FrogAccent
                    )
                }
                if (entry.section == Section.SERIES) EpisodeSkipButton(following, false, switchEpisode)
            }
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, CinemaVoid.copy(alpha = 0.80f))))
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal))
                    .height(48.dp)
                    .padding(horizontal = 14.dp)
                    .testTag("player-progress-controls"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The seek bar needs a non-live entry, a positive duration and a seekable stream.
                // With duration 0 the value range would collapse to 0f..0f, and the fill fraction
                // below would divide by zero.
                if (entry.section != Section.LIVE && duration > 0 && seekable) {
                    Text(elapsed(position), color = Color.White, fontSize = 11.sp)
                    // The position is clamped into the range so a reported position past the end
                    // pins the thumb at the right. For example, 125000 with a duration of 120000
                    // shows 120000. onValueChange seeks on every drag step, not only on release,
                    // and calls showControls each time.
                    Slider(
                        value = position.toFloat().coerceIn(0f, duration.toFloat()),
                        onValueChange = {
                            player.seekTo(it.toLong())
                            showControls()
                        },
                        valueRange = 0f..duration.toFloat(),
                        modifier = Modifier.weight(1f).height(32.dp).testTag("player-seek"),
                        thumb = { Box(Modifier.size(15.dp).background(FrogAccent, MaterialTheme.shapes.extraSmall)) },
                        track = { state ->
                            Box(Modifier.fillMaxWidth().height(4.dp).background(CinemaTrack, CinemaSquare)) {
                                // The filled part of the track is value / duration of the full
                                // width. For example, 30000 / 120000 gives 0.25, a quarter of the
                                // track, clamped to 0..1.
                                Box(Modifier.fillMaxWidth((state.value / duration.toFloat()).coerceIn(0f, 1f)).height(4.dp).background(FrogAccent, CinemaSquare))
                            }
                        }
                    )
                    Text(elapsed(duration), color = Color.White, fontSize = 11.sp)
                } else if (entry.section == Section.LIVE) {
                    LiveBadge()
                    // Live streams show the current programme's title, or, when there is no guide
                    // data, the channel number and title joined by a middle dot.
                    Text(programme?.title ?: "${entry.number} · ${entry.displayTitle}", color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                } else {
                    // Reached for non-live entries with no known duration or that are not
                    // seekable; the text comes from status.caption(position) instead of a seek
                    // bar.
                    Text(status.caption(position), color = Color.White, fontSize = 12.sp, modifier = Modifier.testTag("player-status"))
                }
            }
        } else {
            // Przy ukrytych kontrolkach zostaje tylko nagłówek z zegarem i logo.
            PlaybackInfoHeader(
                now,
                showClock,
                model.settings.bool("playerLogo") && !locked,
                model.settings.string("clockSize", "20").toIntOrNull() ?: 20,
                Modifier
                    .align(Alignment.TopCenter)
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(
                            WindowInsetsSides.Top + WindowInsetsSides.Horizontal
                        )
                    )
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }
        // Drawn in both branches whenever locked. Clearing model.playerLocked and then calling
        // showControls brings the full overlay straight back.
        if (locked) FilledTonalButton({ model.playerLocked = false; showControls() }, Modifier.align(Alignment.TopEnd).safeDrawingPadding().padding(8.dp).testTag("player-unlock")) { Icon(Icons.Default.LockOpen, null); Spacer(Modifier.width(6.dp)); Text("Odblokuj") }
        // The error banner is shown only for a non-blank message and is hidden while locked; its
        // refresh button only calls retry and does not clear the message itself.
        if (error.isNotBlank() && !locked) Surface(Modifier.align(Alignment.Center).widthIn(max = 280.dp).padding(horizontal = 20.dp), CinemaCardShape, CinemaChrome.copy(alpha = 0.94f), border = BorderStroke(1.dp, CinemaHairline)) { Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) { Text("Nie udało się odtworzyć", Modifier.weight(1f), color = Color.White, fontSize = 12.sp); IconButton(retry) { Icon(Icons.Default.Refresh, "Ponów połączenie", tint = Color.White) } } }
    }
}

/**
 * seekMs feeds only the labels through integer division by 1000, so 10500 reads as "10 s". The
 * jump itself is whatever player.seekBack and seekForward do. Some items call close around their
 * action, while tracks, channels, guide, next and pip are called without it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MobilePlayerOptions(
    model: TvModel,
    entry: Entry,
    player: Player,
    seekMs: Long,
    close: () -> Unit,
    tracks: () -> Unit,
    channels: () -> Unit,
    guide: () -> Unit,
    next: (() -> Unit)?,
    pip: () -> Unit
) {
    val context = LocalContext.current
    // Survives recomposition of this sheet. The speed dialog is drawn outside ModalBottomSheet, so
    // it can stay open while the sheet is still shown.
    var speedMenu by remember { mutableStateOf(false) }
    // skipPartiallyExpanded makes the sheet open straight to full height rather than stopping half
    // way.
    ModalBottomSheet(onDismissRequest = close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Text("Opcje odtwarzania", Modifier.padding(start = 20.dp, bottom = 8.dp), style = MaterialTheme.typography.titleMedium)
        // Capped at 340 dp so a long list scrolls inside the sheet instead of growing it.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 340.dp).testTag("player-options-list"), contentPadding = PaddingValues(bottom = 20.dp)) {
            // Non-live entries get seeking, speed and an optional next episode; live entries get
            // the channel list, guide and screen lock instead.
            if (entry.section != Section.LIVE) {
                item { PlayerOption("Cofnij o ${seekMs / 1_000} s", Icons.Default.Replay10, "option-back-seek") { player.seekBack(); close() } }
                item { PlayerOption("Przewiń o ${seekMs / 1_000} s", Icons.Default.Forward10, "option-forward-seek") { player.seekForward(); close() } }
                item { PlayerOption("Prędkość odtwarzania", Icons.Default.Speed, "option-speed") { speedMenu = true } }
                // The next item exists only when the caller passes a callback, so null is how to
                // hide it.
                if (next != null) item { PlayerOption("Następny odcinek", Icons.Default.SkipNext, "option-next") { next() } }
            } else {
                item { PlayerOption("Lista kanałów", Icons.Default.ViewModule, "option-channels") { channels() } }
                item { PlayerOption("Program TV", Icons.Default.EventNote, "option-epg") { guide() } }
                // The sheet is closed before the lock flag is set, so the locked overlay is not
                // left under an open sheet.
                item { PlayerOption("Zablokuj ekran", Icons.Default.Lock, "option-lock") { close(); model.playerLocked = true } }
            }
            // Offered only when the model reports more than one playable version for this entry.
            if (model.playingVersions(entry) > 1) item { PlayerOption("Wybierz wersję jakości", Icons.Default.Translate, "option-quality") { close(); model.choosePlayingVersion(entry) } }
            item { PlayerOption("Ścieżka dźwiękowa i napisy", Icons.Default.Subtitles, "option-audio-subtitles") { tracks() } }
            // Appears only when volume is below 0.99 and sets it back to 1f, so a volume already
            // at full never shows the item.
            if (player.volume < 0.99f) item { PlayerOption("Wszystko przywróć do 100%", Icons.Default.VolumeUp, "option-restore-volume") { player.volume = 1f; close() } }
            item { PlayerOption("Włącz/Wyłącz przewijanie w pionie", Icons.Default.SwipeVertical, "option-gesture") { close(); model.openPlayerGesture() } }
            // Asks the PackageManager whether the device supports picture-in-picture and hides the
            // item when it does not.
            if (context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)) item { PlayerOption("Obraz w obrazie", Icons.Default.PictureInPicture, "option-pip") { pip() } }
        }
    }
    // Six fixed speeds. Picking one sets it on the player and closes both the dialog and the
    // sheet, while Cancel or dismissing closes only the dialog. 1f is labelled "1x (normalna)",
    // and the rest use Float's text form, so 2.0f reads "2.0x".
    if (speedMenu) AlertDialog({ speedMenu = false }, confirmButton = { TextButton({ speedMenu = false }) { Text("Anuluj") } }, title = { Text("Prędkość odtwarzania") }, text = { Column { listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f).forEach { speed -> TextButton({ player.setPlaybackSpeed(speed); speedMenu = false; close() }, Modifier.fillMaxWidth()) { Text(if (speed == 1f) "1x (normalna)" else "${speed}x", Modifier.weight(1f)) } } } })
}

/**
 * The whole row is the click target with at least 48 dp of height, and tag is the test tag each
 * caller sets for its own option.
 */
@Composable
private fun PlayerOption(label: String, icon: ImageVector, tag: String, action: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(onClick = action)
            .padding(horizontal = 20.dp, vertical = 10.dp).testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) { Icon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary); Text(label, Modifier.weight(1f), fontSize = 14.sp) }
}

/** The vertical swipe gestures of the phone player are switched on or off from its options. */
private fun TvModel.openPlayerGesture() {
    // Flips the stored "gestures" flag by reading it and writing the opposite back.
    settings.put("gestures", !settings.bool("gestures"))
    // Reads the setting again after the write, so the message reports the value that was stored
    // rather than the old one.
    message = if (settings.bool("gestures")) "Gesty w odtwarzaczu włączone." else "Gesty w odtwarzaczu wyłączone."
}
