/*
 * Turns touch gestures on the video area into player and window actions, using three stacked
 * pointerInput handlers. Taps show the controls, and double taps seek when the content is not
 * live. Vertical drags change player volume on the right half or window brightness on the left.
 * Horizontal drags on live content switch channel. Each action sets a feedback string that shows
 * in a centred bubble and clears after 1.2 s, and locked turns off every gesture and the bubble.
 */
package pl.calmeto.app

import android.app.Activity
import android.provider.Settings
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import kotlinx.coroutines.delay
import kotlin.math.abs

@Composable
fun MobileVideoTouchLayer(
    player: Player,
    enabled: Boolean,
    locked: Boolean,
    live: Boolean,
    seekMs: Long,
    modifier: Modifier,
    showControls: () -> Unit,
    changeChannel: (Int) -> Unit,
) {
    val context = LocalContext.current
    val activity = context as? Activity
    var feedback by remember { mutableStateOf("") }
    var volumeSide by remember { mutableStateOf(false) }
    var horizontalDistance by remember { mutableFloatStateOf(0f) }
    // Stores the window brightness once per activity and puts it back on dispose, so brightness
    // set by dragging does not outlast this layer.
    DisposableEffect(activity) {
        val original = activity?.window?.attributes?.screenBrightness
        onDispose {
            if (activity != null && original != null) {
                activity.window.attributes = activity.window.attributes.apply { screenBrightness = original }
            }
        }
    }
    // Keyed on the text, so every new message restarts the 1.2 s timer. Clearing it relaunches the
    // effect, but the blank check ends that run at once.
    LaunchedEffect(feedback) {
        if (feedback.isNotBlank()) {
            delay(1_200)
            feedback = ""
        }
    }
    Box(
        modifier = modifier
            .testTag("player-video-touch")
            .pointerInput(player, enabled, locked, seekMs, live) {
                detectTapGestures(
                    onTap = { if (!locked) showControls() },
                    onDoubleTap = { offset ->
                        if (enabled && !locked && !live) {
                            // The left half seeks backward. With seekMs 10000 at position 5000,
                            // this gives -5000, which is clamped to 0 and shows "−10 s". The
                            // seconds use integer division, so 1500 shows "1 s".
                            val direction = if (offset.x < size.width / 2) -1L else 1L
                            val delta = seekMs * direction
                            player.seekTo((player.currentPosition + delta).coerceAtLeast(0))
                            feedback = "${if (delta > 0) "+" else "−"}${seekMs / 1_000} s"
                        }
                    },
                )
            }
            .pointerInput(player, enabled, locked) {
                // When disabled or locked, the block returns and no drag detector runs until a key
                // changes.
                if (enabled && !locked) {
                    detectVerticalDragGestures(
                        onDragStart = { offset -> volumeSide = offset.x > size.width / 2 },
                        onVerticalDrag = { change, amount ->
                            change.consume()
                            val delta = -amount / size.height.coerceAtLeast(1) * 1.5f
                            if (volumeSide) {
                                player.volume = (player.volume + delta).coerceIn(0f, 1f)
                                feedback = "Głośność ${(player.volume * 100).toInt()}%"
                            } else if (activity != null) {
                                val window = activity.window
                                // A negative window value means "follow the system", so the system
                                // brightness (0–255) is scaled to 0–1. If that read fails, 0.5 is
                                // used.
                                val current = window.attributes.screenBrightness.takeIf { it >= 0f }
                                    ?: runCatching {
                                        Settings.System.getInt(
                                            activity.contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS,
                                            128,
                                        ) / 255f
                                    }.getOrDefault(0.5f)
                                // The 0.05 floor keeps the screen from going fully dark.
                                val value = (current + delta).coerceIn(0.05f, 1f)
                                window.attributes = window.attributes.apply { screenBrightness = value }
                                feedback = "Jasność ${(value * 100).toInt()}%"
                            }
                        },
                    )
                }
            }
            .pointerInput(player, enabled, locked, live) {
                if (enabled && !locked && live) {
                    // Drag distance is reset at the start and summed during the drag. At a width
                    // of 1000 px, a drag of -250 px passes the 200 px threshold and calls
                    // changeChannel(1), while a drag to the right gives -1.
                    detectHorizontalDragGestures(
                        onDragStart = { horizontalDistance = 0f },
                        onHorizontalDrag = { change, amount ->
                            change.consume()
                            horizontalDistance += amount
                        },
                        onDragEnd = {
                            if (abs(horizontalDistance) > size.width * 0.20f) changeChannel(if (horizontalDistance < 0) 1 else -1)
                        },
                    )
                }
            },
    ) {
        if (feedback.isNotBlank() && !locked) {
            Surface(
                modifier = Modifier.align(Alignment.Center),
                shape = MaterialTheme.shapes.medium,
                color = CinemaChrome.copy(alpha = 0.82f),
            ) {
                Text(feedback, Modifier.padding(18.dp), color = Color.White)
            }
        }
    }
}
