/*
 * Draws a 48 dp tall, full-width strip with an optional clock pinned to the start edge and an
 * optional brand logo pinned to the end edge, each on a translucent chrome surface. The measured
 * width picks a compact mode, which lowers the clock's font cap and shrinks the logo box.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PlaybackInfoHeader(
    now: Long,
    showClock: Boolean,
    showLogo: Boolean,
    clockSize: Int = 20,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp),
    ) {
        // Widths under 500 dp switch to the smaller sizes. For example, at 400 dp a clockSize of
        // 24 is capped to 20 sp.
        val compact = maxWidth < 500.dp
        if (showClock) {
            Surface(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .testTag("player-clock"),
                shape = CinemaSquare,
                color = CinemaChrome.copy(alpha = 0.63f),
            ) {
                Text(
                    clock(now),
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                    color = Color.White,
                    fontSize = clockSize.coerceIn(14, if (compact) 20 else 26).sp,
                    lineHeight = (clockSize.coerceIn(14, if (compact) 20 else 26) + 4).sp,
                )
            }
        }
        if (showLogo) Surface(
            modifier = Modifier.align(Alignment.CenterEnd),
            shape = CinemaSquare,
            color = CinemaChrome.copy(alpha = 0.63f),
        ) {
            // A fixed-size box keeps the logo right-aligned inside its padding. Compact mode gives
            // 160x31 dp with 17 dp side padding, and the wide layout gives 218x42 dp with 24 dp.
            Box(
                modifier = Modifier
                    .width(if (compact) 160.dp else 218.dp)
                    .height(if (compact) 31.dp else 42.dp)
                    .padding(horizontal = if (compact) 17.dp else 24.dp, vertical = 4.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                PlayerBrand(Modifier.height(if (compact) 23.dp else 34.dp))
            }
        }
    }
}
