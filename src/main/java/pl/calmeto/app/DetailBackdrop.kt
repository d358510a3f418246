/*
 * Draws a full-size image behind a detail screen, preferring the entry's backdrop and otherwise
 * falling back to its poster, which is blurred and faded more. The image sits on the theme
 * background colour. Gradient scrims are drawn over it so the picture fades into that colour
 * toward the bottom and, when fromLeft is set, toward the left edge.
 */
package pl.calmeto.app

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
fun DetailBackdrop(entry: Entry, modifier: Modifier = Modifier, fromLeft: Boolean = true) {
    val background = MaterialTheme.colorScheme.background
    val hasBackdrop = entry.backdrop.isNotBlank()
    // A blank backdrop falls back to the poster URL. If both are blank, no image is drawn and only
    // the background and scrims remain.
    val imageUrl = entry.backdrop.ifBlank { entry.poster }
    val context = LocalContext.current
    Box(modifier.background(background), contentAlignment = Alignment.TopStart) {
        if (imageUrl.isNotBlank()) {
            // The request is keyed on context, URL and hasBackdrop, so it is rebuilt only when one
            // of them changes. A backdrop is requested at size 1280 and the poster fallback at
            // 342.
            val model = remember(context, imageUrl, hasBackdrop) {
                ImageRequest.Builder(context).data(imageUrl).size(if (hasBackdrop) 1280 else 342).crossfade(250).build()
            }
            // A real backdrop gets 0.62 alpha and no blur. The poster fallback gets a 28 dp blur,
            // which Compose applies only on API 31 and above, and 0.38 alpha there or 0.22 below.
            // The test tags tell the two cases apart.
            AsyncImage(
                model = model,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().then(if (hasBackdrop) Modifier else Modifier.blur(28.dp))
                    .alpha(if (hasBackdrop) 0.62f else if (Build.VERSION.SDK_INT >= 31) 0.38f else 0.22f)
                    .testTag(if (hasBackdrop) "detail-backdrop" else "detail-backdrop-poster"),
                contentScale = ContentScale.Crop
            )
        }
        // This scrim keeps the left side nearly opaque (0.96 at the start, 0.78 at 42%) and fades
        // to transparent at the right edge.
        if (fromLeft) {
            Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(
                0.00f to background.copy(alpha = .96f),
                0.42f to background.copy(alpha = .78f),
                0.75f to background.copy(alpha = .25f),
                1.00f to Color.Transparent
            )))
        }
        // This scrim always ends in the solid background at the bottom. Its top tint is 0.35 with
        // fromLeft and none otherwise.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
            0.00f to background.copy(alpha = if (fromLeft) .35f else .00f),
            0.45f to Color.Transparent,
            1.00f to background
        )))
    }
}
