/*
 * Shows the player controls through a stored action: ShowControlsAction keeps the caller's state
 * holders and, when invoked as a () -> Unit, passes them to showControls. That call clears the
 * info bar and both focus preferences, shows the overlay and controls, and bumps the overlay
 * version.
 */
package pl.calmeto.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ShowControlsAction(
    val infoBarState: MutableState<Boolean>,
    val preferToolsFocusState: MutableState<Boolean>,
    val preferWhatNextFocusState: MutableState<Boolean>,
    val overlayState: MutableState<Boolean>,
    val controlsState: MutableState<Boolean>,
    val overlayVersionState: MutableIntState
) : () -> Unit {
        override fun invoke() = showControls(
            infoBarState,
            preferToolsFocusState,
            preferWhatNextFocusState,
            overlayState,
            controlsState,
            overlayVersionState
        )

    }

/** Brings the player controls back and restarts their hide timer; the info bar gives way to them. */
internal fun showControls(
    infoBarState: MutableState<Boolean>,
    preferToolsFocusState: MutableState<Boolean>,
    preferWhatNextFocusState: MutableState<Boolean>,
    overlayState: MutableState<Boolean>,
    controlsState: MutableState<Boolean>,
    overlayVersionState: MutableIntState
) {
    infoBarState.value = false
    preferToolsFocusState.value = false
    preferWhatNextFocusState.value = false
    overlayState.value = true
    controlsState.value = true
    // The counter changes on every call, even when the overlay and controls were already shown, so
    // observers of it see each request.
    overlayVersionState.intValue++
}
