/*
 * Two composables manage screen switch-off after inactivity. AutoOffWatch polls every 15 s and
 * counts playback, or buffering with playWhenReady, as activity. Once AutoOff.due accepts the
 * current time, the inactivity start, AutoOff.lastInput and the minute limit, it starts a
 * 60-second countdown that ticks each second. The countdown shows in a dialog, and at zero it
 * stops playback and calls AutoOff.switchOff on the hosting Activity. AutoOffPermissionSetting
 * shows and toggles AutoOff.canSwitchOff and re-reads it when the window focus changes.
 */
package pl.calmeto.app

import android.app.Activity
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import kotlinx.coroutines.delay

/**
 * Watches for inactivity and, once the configured number of minutes has
 * passed without playback or input, shows a 60 s countdown before stopping
 * playback and asking the system to switch the screen off.
 */
@Composable
fun AutoOffWatch(model: TvModel) {
    val context = LocalContext.current
    // An unparseable value becomes 0, and zero or negative values disable the watch in the effect
    // below. For example, "abc" gives 0, so no countdown ever starts.
    val minutes = model.settings.string("autoOff", "30").toLongOrNull() ?: 0L
    var inactiveSince by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // -1 means no countdown is running; otherwise it holds the seconds left, 0 to 60.
    var countdown by remember { mutableIntStateOf(-1) }
    // Only input later than this moment cancels the countdown. Input from before the countdown
    // does not.
    var countdownStart by remember { mutableLongStateOf(0L) }

    // Keyed on minutes, so changing the setting cancels this loop and restarts it with the new
    // limit.
    LaunchedEffect(minutes) {
        if (minutes <= 0L) {
            countdown = -1
            return@LaunchedEffect
        }
        while (true) {
            val player = model.playerInstance
            // Buffering with playWhenReady counts as playing.
            val active = model.playing != null && player != null &&
                (player.isPlaying ||
                    player.playbackState == Player.STATE_BUFFERING && player.playWhenReady)
            val now = SystemClock.elapsedRealtime()
            if (active) {
                inactiveSince = now
                countdown = -1
            } else if (countdown < 0 && AutoOff.due(now, inactiveSince, AutoOff.lastInput, minutes)) {
                countdown = 60
                countdownStart = now
            }
            if (countdown >= 0) {
                // Compared against countdownStart rather than inactiveSince, so only input after
                // the dialog appeared counts.
                if (AutoOff.lastInput > countdownStart) {
                    // Input during the countdown cancels it.
                    countdown = -1
                    inactiveSince = now
                } else if (countdown == 0) {
                    countdown = -1
                    inactiveSince = now
                    if (model.playing != null) {
                        model.stop()
                    }
                    (context as? Activity)?.let { AutoOff.switchOff(it) }
                } else {
                    // The countdown is set to 60 and decremented in the same pass, so the dialog
                    // first shows 59. The action at 0 comes about 60 s after the start.
                    countdown--
                }
            }
            // Ticks every second during a countdown so the shown number drops once per second.
            // Otherwise it polls every 15 s, so detecting idleness can lag by up to that long.
            delay(if (countdown >= 0) 1000L else 15000L)
        }
    }

    val cancelFocus = remember { FocusRequester() }
    // Each cancel path sets countdown to -1 directly, so the dialog closes at once instead of
    // waiting for the next loop tick.
    if (countdown >= 0) {
        AlertDialog(
            onDismissRequest = {
                AutoOff.touched()
                countdown = -1
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        AutoOff.touched()
                        countdown = -1
                    },
                    modifier = Modifier
                        .initialTvFocus(cancelFocus)
                        .focusOutline()
                        .onPreviewKeyEvent {
                            // Any remote key press cancels the countdown.
                            if (it.type == KeyEventType.KeyDown) {
                                AutoOff.touched()
                                countdown = -1
                            }
                            // Returning true consumes every key event, key-up included, but only
                            // KeyDown cancels.
                            true
                        }
                        .testTag("auto-off-cancel"),
                ) {
                    Text("Anuluj")
                }
            },
            title = { Text("Automatyczne wyłączanie") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Telewizor wyłączy się za $countdown s.",
                        Modifier.testTag("auto-off-countdown"),
                    )
                    Text(
                        "Naciśnij dowolny przycisk pilota, aby dalej korzystać z aplikacji.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }
}

/** Settings entry for granting or revoking the permission to switch the screen off. */
@Composable
fun AutoOffPermissionSetting() {
    val context = LocalContext.current
    val focused = LocalWindowInfo.current.isWindowFocused
    // Computed once when first composed; the effect below keeps it current.
    var allowed by remember { mutableStateOf(AutoOff.canSwitchOff(context)) }
    // Re-check whenever the window focus changes, e.g. after returning from system settings.
    LaunchedEffect(focused) {
        allowed = AutoOff.canSwitchOff(context)
    }
    // A blank notice means no dialog is shown.
    var notice by remember { mutableStateOf("") }

    SettingsAction(
        "Wyłączanie ekranu telewizora",
        if (allowed) "Dozwolone · OK cofa zgodę"
        else "Bez zgody ekran tylko przestaje być podtrzymywany · OK: zezwól",
    ) {
        // Revoking updates the state immediately. Granting does not set allowed to true; that
        // waits for the focus-change re-check.
        if (allowed) {
            AutoOff.revokePermission(context)
            allowed = false
        } else {
            val activity = context as? Activity
            // The notice appears when there is no Activity or when requestPermission returns
            // false.
            if (activity == null || !AutoOff.requestPermission(activity)) {
                notice = "To urządzenie nie pozwala aplikacjom wyłączać ekranu. Telewizor uśpi się według własnych ustawień, bo aplikacja nie podtrzymuje już ekranu po zakończeniu filmu."
            }
        }
    }

    if (notice.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { notice = "" },
            confirmButton = {
                TextButton(onClick = { notice = "" }) {
                    Text("OK")
                }
            },
            title = { Text("Wyłączanie ekranu telewizora") },
            text = { Text(notice) },
        )
    }
}
