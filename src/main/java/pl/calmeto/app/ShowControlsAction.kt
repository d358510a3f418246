package pl.calmeto.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Holds the states and forwards them to showControls, so it can be passed wherever a () -> Unit is
 * expected.
 */
private class ShowControlsAction(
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
