package pl.calmeto.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Single observable focus flag for the rail. */
class RailFocus {
    /**
     * Compose state, so readers recompose when it changes; starts unfocused.
     */
    var active by mutableStateOf(false)
}
