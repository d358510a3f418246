/*
 * Shows either a sign-in form or the list of saved accounts, depending on three remembered flags:
 * the source being edited, whether a new account is being added, and the source awaiting deletion.
 * The back button clears those flags one at a time before it leaves the screen. Deleting is a
 * two-step flow: a row sets the pending source, and the confirmation dialog drawn after the layout
 * acts on it.
 */
package pl.calmeto.app

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

// Zapisane konta z ich stanem i akcjami; bez konta, przy dodawaniu lub edycji – formularz logowania.
@Composable
fun SourcesScreen(model: TvModel) {
    // The TV-mode flag is handed to each row and to the delete button, and it also picks the
    // screen that back returns to.
    val tv = LocalTvMode.current
    // A non-null value shows the form and is passed to SourceForm. The LaunchedEffect below resets
    // it to null whenever the active source changes.
    val editing = remember { mutableStateOf<Source?>(null) }
    val adding = remember { mutableStateOf(false) }
    // A non-null value opens the confirmation dialog at the end of this function. Dismissing the
    // dialog or cancelling sets it back to null.
    val deleting = remember { mutableStateOf<Source?>(null) }
    val scope = rememberCoroutineScope()
    // This is attached to the box around the form and also passed to DeleteConfirmButton, so both
    // share one focus target.
    val addFocus = remember { FocusRequester() }
    // sourcesVersion is bumped after a delete, the source changes after a sign-in: both re-read
    // the vault.
    val sources = remember(model.sourcesVersion, model.source) { model.vault.sources() }
    // A finished sign-in closes the form and shows the list again.
    LaunchedEffect(model.source) {
        editing.value = null
        adding.value = false
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // Back is checked in this order: editing, then adding, then leaving. A stored "settings"
        // return screen takes priority over the TV or phone default.
        PageBack("Moje konto") {
            when {
                editing.value != null -> editing.value = null
                adding.value -> adding.value = false
                else -> model.screen = if (model.accountReturnScreen == "settings") "settings" else if (tv) "home" else "more"
            }
        }
        // With an empty vault the form is shown even when both flags are false, so back from that
        // form leaves the screen at once.
        if (editing.value != null || adding.value || sources.isEmpty()) {
            Box(Modifier.focusRequester(addFocus).focusGroup()) { SourceForm(model, editing.value) }
        } else Column(
            Modifier.widthIn(max = 700.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            sources.forEach { source ->
                CinemaRowCard(Modifier.fillMaxWidth(), selected = model.source?.sourceKey == source.sourceKey) {
                    SourcesScreenRowContent(source, model, tv, editing, adding, deleting)
                }
            }
        }
    }
    // The dialog sits outside the Column, so it opens the same way whether the list or the form is
    // showing.
    deleting.value?.let { source ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = { DeleteConfirmButton(model, source, tv, scope, deleting, addFocus) },
            dismissButton = { DeleteCancelButton(deleting) },
            title = { Text("Usunąć konto z urządzenia?") },
            text = { Text("${source.displayName}: zapisane dane logowania i ulubione na tym urządzeniu zostaną usunięte.") },
        )
    }
}
