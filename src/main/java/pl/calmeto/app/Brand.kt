/*
 * Composables for the app's branding and its first screens: a logo-and-wordmark row in several
 * sizes, a fading splash, a wait screen for restoring the library, and a picker that reports a
 * device layout key. LaunchScreen runs a one-shot 450 ms reveal, then hands control back through
 * done once LaunchPolicy.finished accepts its reveal and readiness flags. The splash and restore
 * screens share one radial gradient, and every screen here except the player's label reuses
 * JankesBrand at its large size. InterfaceChooser only passes a key to choose and stores nothing
 * itself.
 */
package pl.calmeto.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Radial gradient from CinemaRaised at the centre to CinemaVoid at the edge, shared by the splash
 * and restore backgrounds so both screens match.
 */
private val SplashGlow = Brush.radialGradient(
    colors = listOf(
        CinemaRaised,
        CinemaVoid,
    ),
)

/**
 * Static composition local holding a callback with no arguments. Its default is an empty lambda,
 * so reading it outside a provider gives a call that does nothing rather than an error. Changing
 * the provided value recomposes the whole subtree under the provider.
 */
val LocalChooseInterface = staticCompositionLocalOf<() -> Unit> { {} }

@Composable
fun JankesBrand(large: Boolean = false, modifier: Modifier = Modifier, small: Boolean = false) {
    // TV sizing applies only to the medium size. Large overrides TV mode, and small is checked
    // before tvBrand in each size chain below. Example: small = true in TV mode gives a 20 dp logo
    // and 13 sp text; large = true overrides small.
    val tvBrand = LocalTvMode.current && !large
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(if (large) 14.dp else if (small) 4.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.jankes_logo),
            contentDescription = null,
            modifier = Modifier.size(if (large) 76.dp else if (small) 20.dp else if (tvBrand) 28.dp else 36.dp),
        )
        Text(
            "JANKES",
            fontSize = if (large) 36.sp else if (small) 13.sp else if (tvBrand) 17.sp else 22.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = if (small) 0.5.sp else 1.sp,
            maxLines = 1,
        )
        Text(
            "TV",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            fontSize = if (large) 20.sp else if (small) 9.sp else if (tvBrand) 11.sp else 12.sp,
            maxLines = 1,
        )
    }
}

@Composable
fun LaunchScreen(ready: Boolean = true, done: () -> Unit) {
    val reveal = remember { Animatable(0f) }
    var revealed by remember { mutableStateOf(false) }
    // Keyed on Unit, the reveal runs once per entry into composition. revealed flips only after
    // animateTo returns, so a cancelled animation leaves it false.
    LaunchedEffect(Unit) {
        reveal.animateTo(1f, animationSpec = tween(450))
        revealed = true
    }
    // Runs again whenever either flag changes, so a late change of ready is still seen after the
    // reveal ends. Whether done fires rests entirely on LaunchPolicy.finished.
    LaunchedEffect(revealed, ready) {
        if (LaunchPolicy.finished(revealed, ready)) done()
    }
    Box(
        modifier = Modifier.fillMaxSize().background(SplashGlow),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier.graphicsLayer {
                alpha = reveal.value
                scaleX = 0.94f + reveal.value * 0.06f
                scaleY = scaleX
            },
            contentAlignment = Alignment.TopStart,
        ) { JankesBrand(large = true) }
    }
}

/**
 * Static waiting screen. The progress bar is given no progress value, so it uses the indeterminate
 * form and shows no completion amount.
 */
@Composable
fun RestoringLibraryScreen() {
    Box(
        modifier = Modifier.fillMaxSize().background(SplashGlow),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            JankesBrand(large = true)
            Text(
                "Przywracanie zapisanej biblioteki…",
                color = FrogAccent,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
            )
            LinearProgressIndicator(
                modifier = Modifier.width(240.dp).height(4.dp),
                color = FrogAccent,
                trackColor = CinemaTrack,
            )
        }
    }
}

@Composable
fun InterfaceChooser(cancel: (() -> Unit)? = null, choose: (String) -> Unit) {
    // Back is intercepted only when a cancel callback is given. With null the handler is disabled
    // and back goes to the next handler.
    BackHandler(cancel != null) { cancel?.invoke() }
    // The requester is attached only to the TV button, through initialTvFocus.
    val tvFocus = remember { FocusRequester() }
    Box(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Width is capped at 560 dp, and content taller than the screen can be scrolled rather
        // than cut off.
        Column(
            modifier = Modifier.widthIn(max = 560.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            JankesBrand(large = true)
            Spacer(Modifier.height(12.dp))
            Text("Twoja telewizja. Twój sposób.", style = MaterialTheme.typography.headlineSmall)
            Text("Wybierz układ dla tego urządzenia.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // weight(1f) gives each of the three buttons an equal share of the row, and each is at
            // least 96 dp tall. They pass the keys "phone", "tablet" and "tv".
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                CinemaSecondaryButton({ choose("phone") }, Modifier.weight(1f).heightIn(min = 96.dp).focusOutline()) {
                    Text("Telefon")
                }
                CinemaSecondaryButton({ choose("tablet") }, Modifier.weight(1f).heightIn(min = 96.dp).focusOutline()) {
                    Text("Tablet")
                }
                // Unlike the two secondary buttons, the TV option uses the primary CinemaButton
                // and carries the initial-focus requester.
                CinemaButton({ choose("tv") }, Modifier.weight(1f).heightIn(min = 96.dp).initialTvFocus(tvFocus).focusOutline()) {
                    Text("Telewizor")
                }
            }
            Text(
                "Wybór zapamiętamy. Zmienisz go później w ustawieniach.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Fixed-size variant for the player: a 24 dp logo and one white label at 65% opacity. It ignores
 * LocalTvMode.
 */
@Composable
fun PlayerBrand(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.jankes_logo),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
        )
        Text("JANKES TV", color = Color.White.copy(alpha = .65f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}
