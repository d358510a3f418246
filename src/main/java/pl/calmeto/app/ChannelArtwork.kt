/*
 * Builds the artwork shown for catalog entries on TV: a helper that picks how many catalog columns
 * fit, plus three composables that load images with Coil. Each composable remembers its
 * ImageRequest keyed on the context and the image URL, so recomposition reuses the request until
 * the URL changes. The poster and backdrop variants draw the loaded result painter once the state
 * is Success. ChannelArtwork instead uses that state to choose between a padded logo and a
 * coloured monogram tile derived from the entry's title.
 */
package pl.calmeto.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import coil.size.Scale

/**
 * Liczba kolumn katalogu TV: wartość z ustawień (3..7) albo domyślna,
 * ograniczona do tylu kolumn, ile mieści się w szerokości (co najmniej 2).
 */
fun tvCatalogColumns(settings: AppSettings, width: Dp, channels: Boolean = false): Int {
    // A setting that does not parse as a number, such as "auto", gives the default of 6 for
    // channels or 7 for movies; numbers are clamped to 3..7, so "9" becomes 7.
    val configured = settings.string(if (channels) "tv-channel-columns" else "tv-movie-columns", "auto")
        .toIntOrNull()?.coerceIn(3, 7) ?: if (channels) 6 else 7
    // Each column needs about 105 dp: 420 dp gives 4, while 150 dp gives 1, which is raised to 2.
    val maxAllowed = (width.value / 105).toInt().coerceAtLeast(2)
    // The width cap overrides the configured minimum, so a narrow screen can get 2 columns even
    // when the setting says 5.
    return configured.coerceAtMost(maxAllowed)
}

@Composable
fun TvMediaArtwork(entry: Entry, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val request = remember(context, entry.poster) {
        ImageRequest.Builder(context)
            .data(entry.poster)
            .size(512, 768)
            .scale(Scale.FIT)
            .build()
    }
    val painter = rememberAsyncImagePainter(request, contentScale = ContentScale.Fit)
    // Once loading succeeds, the inner result painter is drawn directly; in any other state the
    // async painter itself is drawn.
    val loadedPainter = when (val state = painter.state) {
        is AsyncImagePainter.State.Success -> state.painter
        else -> painter
    }
    Image(
        painter = loadedPainter,
        contentDescription = "Okładka: ${entry.displayTitle}",
        modifier = modifier.testTag("tv-cover-fit-${entry.id}"),
        contentScale = ContentScale.Fit,
    )
}

@Composable
fun TvBackdropArtwork(entry: Entry, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // A blank or whitespace-only backdrop falls back to the poster URL.
    val url = entry.backdrop.ifBlank { entry.poster }
    val request = remember(context, url) {
        ImageRequest.Builder(context)
            .data(url)
            .size(960, 540)
            .scale(Scale.FILL)
            .build()
    }
    val painter = rememberAsyncImagePainter(request, contentScale = ContentScale.Crop)
    val loadedPainter = when (val state = painter.state) {
        is AsyncImagePainter.State.Success -> state.painter
        else -> painter
    }
    Image(
        painter = loadedPainter,
        contentDescription = "Scena: ${entry.displayTitle}",
        modifier = modifier.testTag("tv-backdrop-${entry.id}"),
        contentScale = ContentScale.Crop,
    )
}

@Composable
fun ChannelArtwork(entry: Entry, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val request = remember(context, entry.poster) {
        ImageRequest.Builder(context)
            .data(entry.poster)
            .size(256)
            // Transformacja czyta piksele, więc bez bitmap sprzętowych.
            .allowHardware(false)
            .transformations(ChannelLogoTrim())
            .build()
    }
    val painter = rememberAsyncImagePainter(request, contentScale = ContentScale.Fit)
    // Loading, Empty and Error states all count as having no logo, so the monogram is shown in
    // each of them.
    val hasLogo = painter.state is AsyncImagePainter.State.Success
    // Monogram nie pozostaje szarym blokiem podczas ładowania albo po nieudanym pobraniu.
    val fallback = remember(entry.displayTitle) {
        // Pairs the monogram letters with their colour, recomputed only when the title changes.
        ChannelMonogram.letters(entry.displayTitle) to Color(ChannelMonogram.color(entry.displayTitle))
    }
    BoxWithConstraints(
        modifier = modifier
            .clip(CinemaSquare)
            .background(
                if (hasLogo) MaterialTheme.colorScheme.surfaceContainerHigh else fallback.second,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Inset is 13% of the shorter side, clamped to 5..16 dp: an 80 dp tile gets 10.4 dp, and a
        // 200 dp tile gets 16 dp.
        val inset = (minOf(maxWidth, maxHeight) * 0.13f).coerceIn(5.dp, 16.dp)
        if (hasLogo) {
            Image(
                painter = painter,
                contentDescription = "Logo: ${entry.displayTitle}",
                modifier = Modifier
                    .fillMaxSize()
                    .padding(inset)
                    .testTag("channel-logo-${entry.id}"),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Delikatny gradient tylko na kaflach o wysokości co najmniej 36 dp.
            if (maxHeight >= 36.dp) {
                // Drawn before the Text, so the letters stack on top of the gradient.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            brush = Brush.verticalGradient(
                                listOf(Color(0x1FFFFFFF), Color(0x26000000)),
                            ),
                        ),
                )
            }
            // Font size for an 80x80 dp tile with two letters: the width term is 80*0.9/2*1.5 = 54
            // and the height term is 80*0.42 = 33.6. The smaller value, 33.6, lies within 11..34,
            // giving 33.6 sp. A single letter is still sized as if there were two.
            Text(
                text = fallback.first,
                modifier = Modifier.padding(inset).testTag("channel-logo-fallback-${entry.id}"),
                color = Color.White,
                fontSize = minOf(
                    maxWidth * 0.9f / fallback.first.length.coerceAtLeast(2) * 1.5f,
                    maxHeight * 0.42f,
                ).value.coerceIn(11f, 34f).sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Clip,
            )
        }
    }
}
