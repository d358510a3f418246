/*
 * Shows a subtitle-edition choice dialog while the model holds a pending subtitle preference
 * request. The checkbox value lives only in this composable and is reset for each new request.
 * Saving passes that value to completeSubtitlePreference. Dismissing the dialog or pressing the
 * cancel button calls cancelSubtitlePreference instead.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun SubtitlePreferenceDialog(model: TvModel) {
    // With no pending request nothing is composed, so the dialog appears only while
    // subtitlePreferenceRequest is non-null.
    val request = model.subtitlePreferenceRequest ?: return
    // Each new request starts with the option enabled.
    var showPolishSubtitles by remember(request) { mutableStateOf(true) }
    // The FocusRequester is remembered across recompositions, so the save button's focus modifier
    // keeps the same requester.
    val focus = remember { FocusRequester() }
    // Both dismiss paths, outside dismissal and the cancel button, lead to the same cancel call;
    // only the save button reports a value.
    AlertDialog(
        onDismissRequest = { model.cancelSubtitlePreference() },
        confirmButton = { Button(onClick = { model.completeSubtitlePreference(showPolishSubtitles) }, modifier = Modifier.initialTvFocus(focus).focusOutline().testTag("subtitle-editions-save")) { Text("Zapisz") } },
        dismissButton = { TextButton(onClick = { model.cancelSubtitlePreference() }) { Text("Anuluj") } },
        title = { Text("Wybierz wersje źródeł") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Pokazujemy lektora, dubbing oraz wersje z potwierdzonymi polskimi napisami. Wersje z samymi obcojęzycznymi napisami i bez oznaczenia języka są pomijane.")
            // The whole row is the toggleable, focusable target, so on TV the label and the box
            // act as one control.
            Row(Modifier.fillMaxWidth().toggleable(showPolishSubtitles, onValueChange = { showPolishSubtitles = it }).focusOutline().testTag("subtitle-editions-choice"), verticalAlignment = Alignment.CenterVertically) {
                // A null onCheckedChange leaves clicks to the row, which avoids a second toggle
                // handler and an extra focus stop.
                Checkbox(showPolishSubtitles, null)
                // Weight 1f gives the label the remaining width, so long text wraps beside the
                // checkbox.
                Text("Pokazuj również wersje z polskimi napisami", Modifier.weight(1f))
            }
            Text("Zapamiętamy wybór na tym urządzeniu. Zmienisz go w Ustawienia → Odtwarzanie. To nie wyłącza opcjonalnych napisów w odtwarzaczu.", style = MaterialTheme.typography.bodySmall)
        } },
    )
}
