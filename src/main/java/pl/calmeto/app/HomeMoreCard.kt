/*
 * Draws a tappable "Pokaż więcej" tile that calls `more` when clicked. Whether the tile has focus
 * is kept in local state, and that state changes how the tile looks. `channel` and TV mode pick
 * the tile's aspect ratio, the icon and text sizes, and the height of the spacer under the tile.
 */
package pl.calmeto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HomeMoreCard(
    modifier: Modifier = Modifier,
    channel: Boolean = false,
    more: () -> Unit,
) {
    val tv = LocalTvMode.current
    // Set by onFocusChanged and read both by graphicsLayer and by the background choice, so a
    // change in focus redraws the tile.
    var focused by remember { mutableStateOf(false) }
    val ink = MaterialTheme.colorScheme.primary
    // clickable makes the Column focusable, and onFocusChanged, placed before it, sees that focus.
    // Passing null for both interactionSource and indication removes the ripple, so the focus
    // styling below is the only visual feedback.
    Column(
        modifier
            .onFocusChanged { focused = it.isFocused }
            .clickable(
                interactionSource = null,
                indication = null,
                onClickLabel = "Pokaż więcej",
                onClick = more,
            ),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(if (channel) {
                    if (tv) {
                        16f/10f
                    } else {
                        1f
                    }
                } else {
                    2f/3f
                })
                .graphicsLayer {
                    val scale = if (focused && tv) {
                        1.050f
                    } else {
                        1f
                    }
                    scaleX = scale
                    scaleY = scale
                }
                .clip(CinemaCardShape)
                .then(
                    if (focused) Modifier
                        .background(CinemaRaised)
                        .border(2.dp, ink.copy(alpha = 0.75f))
                    else Modifier.cinemaCard()),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier.padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The content description is null because the Text below carries the same label.
                Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(if (tv) {
                    36.dp
                } else {
                    28.dp
                }), tint = ink)
                Text(
                    "Pokaż więcej",
                    color = CinemaText,
                    fontSize = if (tv) 20.sp else 14.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // A channel tile always gets 104dp of space below it; other tiles get 48dp off TV and 40dp
        // on TV.
        Spacer(Modifier.height(if (channel) {
            104.dp
        } else if (!tv) {
            48.dp
        } else {
            40.dp
        }))
    }
}
