/*
 * Renders a panel after an episode plays that offers the next episode, from a nullable entry, an
 * ended flag, an optional countdown, a loading flag and error text. With an entry, it shows a
 * play-next button and a dismiss button: side by side in compact mode, or stacked under a heading
 * otherwise. Without an entry, it shows a status line, a retry button once loading stops, and a
 * dismiss button. Two FocusRequesters link these buttons for D-pad moves, and in TV mode an effect
 * puts focus into the panel after layout.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.text.isBlank

/**
 * Whether following is null picks the layout; error text is shown only when following is null,
 * loading is false and error is not blank.
 */
@Composable
fun NextEpisodePrompt(
    following: Entry?,
    ended: Boolean,
    countdown: Int?,
    loading: Boolean,
    error: String,
    modifier: Modifier = Modifier,
    next: () -> Unit,
    dismiss: () -> Unit,
    retry: () -> Unit
) {
    val tv = LocalTvMode.current
    val configuration = LocalConfiguration.current
    // Compact holds in TV mode or landscape. For example, 800x400 dp is compact with a height
    // under 460, so the width cap is 300 dp, while a 400x800 portrait phone gets 420 dp.
    val compact = tv || configuration.screenWidthDp > configuration.screenHeightDp
    val width = if (compact) {
        if (configuration.screenHeightDp < 460) 300.dp else 360.dp
    } else {
        420.dp
    }
    val nextFocus = remember { FocusRequester() }
    val dismissFocus = remember { FocusRequester() }
    // Set by onFocusChanged on the Surface, this lets the effect skip requesting focus when a
    // button in the panel already holds it, so it never pulls focus back from the user's choice.
    var panelHasFocus by remember { mutableStateOf(false) }
    // The effect restarts whenever the entry's favouriteKey, loading, error or ended changes, so
    // focus is placed again each time the panel swaps content.
    LaunchedEffect(
        following?.favouriteKey,
        loading,
        error,
        ended
    ) {
        // Wait two frames so the buttons are laid out before requesting focus
        withFrameNanos { }
        withFrameNanos { }
        if (tv && !panelHasFocus) {
            // With no entry while loading, no retry button is composed and nothing holds
            // nextFocus, so dismiss is targeted instead; runCatching absorbs the exception
            // requestFocus throws if the chosen requester is not attached.
            runCatching { (if (following == null && loading) dismissFocus else nextFocus).requestFocus() }
        }
    }
    Surface(
        modifier = modifier
            .widthIn(max = width)
            .onFocusChanged { panelHasFocus = it.hasFocus }
            .testTag("episode-next-panel"),
        shape = CinemaSquare,
        color = CinemaChrome.copy(alpha = .92f)
    ) {
        Column(
            Modifier.padding(if (compact) 12.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp)
        ) {
            // The if/else yields Unit, never null, so the run branch below runs only when
            // following is null.
            following?.let { target ->
                if (compact) {
                    Text(
                        target.displayTitle,
                        color = Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Right and down both lead to dismiss, matching the dismiss button's left
                        // and up links back here.
                        Button(
                            next,
                            Modifier.weight(1f).focusRequester(nextFocus).focusProperties {
                                right = dismissFocus
                                down = dismissFocus
                            }.focusOutline().testTag("postplay-next"),
                            contentPadding = PaddingValues(12.dp, 8.dp),
                            content = { nextLabel(countdown) }
                        )
                        TextButton(
                            dismiss,
                            Modifier.focusRequester(dismissFocus).focusProperties {
                                left = nextFocus
                                up = nextFocus
                            }.focusOutline().testTag("episode-next-dismiss"),
                            contentPadding = PaddingValues(8.dp, 8.dp),
                            content = { dismissButtonLabel(ended) }
                        )
                    }
                } else {
                    Text(
                        if (ended) "Odcinek zakończony" else "Oglądaj następny odcinek",
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        target.displayTitle,
                        color = CinemaText,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Button(
                        next,
                        Modifier.fillMaxWidth().focusRequester(nextFocus).focusProperties {
                            // Only down is linked because in the stacked layout the dismiss button
                            // is composed below by the trailing block.
                            down = dismissFocus
                        }.focusOutline().testTag("postplay-next"),
                        content = { nextLabelFallback(countdown) }
                    )
                }
            } ?: run {
                // Loading takes priority over error; a blank error falls back to a generic
                // unavailable message.
                Text(
                    when {
                        loading -> "Sprawdzanie kolejnego odcinka…"
                        error.isBlank() -> "Lista odcinków jest niedostępna."
                        else -> error
                    },
                    color = Color.White
                )
                // Retry is hidden while loading, which is why the focus effect aims at dismiss in
                // that state.
                if (!loading) {
                    OutlinedButton(
                        retry,
                        Modifier.focusRequester(nextFocus).focusProperties { down = dismissFocus }
                            .focusOutline().testTag("episode-next-retry")
                    ) { Text("Ponów") }
                }
            }
            // Compact layout with an entry already placed dismiss in its row; since both buttons
            // use dismissFocus, only one may be composed at a time.
            if (following == null || !compact) {
                TextButton(
                    dismiss,
                    Modifier.focusRequester(dismissFocus).focusProperties {
                        // Up links to nextFocus only when a node holds it above: the next button
                        // when an entry exists, or retry when not loading.
                        if (following != null || !loading) up = nextFocus
                    }.focusOutline().testTag("episode-next-dismiss"),
                    content = { dismissButtonLabel(ended) }
                )
            }
        }
    }
}

// A countdown of 5 gives "Dalej za 5 s"; without one the button just moves on.
@Composable
private fun nextLabel(countdown: Int?) = Text(countdown?.let { "Dalej za $it s" } ?: "Dalej", maxLines = 1)

/**
 * Used by the stacked layout; a countdown of 5 gives "Następny odcinek za 5s", with no space
 * before the unit.
 */
@Composable
private fun nextLabelFallback(countdown: Int?) =
    Text(countdown?.let { "Następny odcinek za ${it}s" } ?: "Następny odcinek", maxLines = 1)

/**
 * Ended selects a close label; otherwise the label offers to keep watching to the end.
 */
@Composable
private fun dismissButtonLabel(ended: Boolean) = Text(if (ended) "Zamknij" else "Oglądaj do końca", maxLines = 1)
