package pl.calmeto.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.launch

/**
 * Pełnoekranowe okno szczegółów. Wstecz wywołuje [close]; na TV okno trzyma fokus
 * wewnątrz siebie i odzyskuje go, gdy ten zostanie utracony.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun DetailsWindow(close: () -> Unit, content: @Composable () -> Unit) {
    BackHandler(onBack = close)
    // Requester całego okna, używany do odzyskania fokusu.
    val omnifocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val tv = LocalTvMode.current
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    val composeView = LocalView.current

    // Czy okno miało fokus przy poprzedniej zmianie stanu fokusu.
    val hadFocus = remember { booleanArrayOf(false) }

    val modifier = Modifier
        .fillMaxSize()
        .background(MaterialTheme.colorScheme.background)
        .focusRequester(omnifocus)
        // Na TV po utracie fokusu odczekujemy dwie klatki i, jeśli fokus nie wrócił,
        // przywracamy go do okna.
        .onFocusChanged {
            // Only a change from focused to unfocused counts as a loss. Because the flag starts
            // false, an unfocused first callback never triggers a restore.
            val lost = hadFocus[0] && !it.hasFocus
            hadFocus[0] = it.hasFocus
            // Both the value read at composition and the live view check must report window focus.
            // While another window holds focus, nothing is requested.
            if (lost && tv && windowFocused && composeView.hasWindowFocus()) {
                scope.launch {
                    withFrameNanos {}
                    withFrameNanos {}
                    // Two frames give focus time to settle. Focus is restored only if it did not
                    // come back in that time and the window still has system focus, so a focus
                    // move that passes through a brief unfocused state is left alone.
                    if (!hadFocus[0] && composeView.hasWindowFocus()) {
                        try {
                            omnifocus.requestFocus()
                        } catch (_: Throwable) {
                            // Nieudane żądanie fokusu jest ignorowane.
                        }
                    }
                }
            }
        }
        .focusProperties {
            // Fokus nie wychodzi poza okno.
            exit = { FocusRequester.Cancel }
        }
        .focusRestorer()
        .focusGroup()
        // Odbiera zdarzenia wskaźnika, nie reagując na nie.
        .pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    awaitPointerEvent()
                }
            }
        }
        .semantics { paneTitle = "Szczegóły" }
        .testTag("detail-window")

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}
