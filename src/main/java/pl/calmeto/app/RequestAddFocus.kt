package pl.calmeto.app

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/** Po dwóch klatkach przenosi fokus na „Dodaj źródło”; błąd fokusu jest pomijany. */
internal suspend fun requestAddFocus(addFocus: FocusRequester) {
    // Waits two frames so the list settles first.
    repeat(2) { withFrameNanos { } }
    // requestFocus may throw, so a failure is ignored.
    runCatching { addFocus.requestFocus() }
}
