/*
 * Holds the account screen's form flags and back handling, and draws a dialog offering a catalog
 * update. The private state class bundles three Compose-observed flags with the TV mode, a
 * coroutine scope, a focus requester and the model. Extension properties read and write those
 * flags, and the back handler uses them to close one form at a time. On TV, closing the password
 * form also moves focus back to its button.
 */
package pl.calmeto.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// What ManagedAccountScreen (ManagedAccountScreenContent.kt) holds, for the extensions below.
private class ManagedAccountScreenState(
    val changeDelegate: MutableState<Boolean>,
    val logoutDelegate: MutableState<Boolean>,
    val passwordFormDelegate: MutableState<Boolean>,
    val tv: Boolean,
    val scope: CoroutineScope,
    val passwordButtonFocus: FocusRequester,
    val state: TvModel,
    val exit: (() -> Unit)?,
)

// The delay lets the account column recompose, so the button's requester is attached again.
private suspend fun closePasswordFocus(focus: FocusRequester) {
    delay(180)
    focus.requestFocus()
}

/**
 * The change, logout and passwordForm properties write through to the MutableState holders, so
 * composables reading them recompose when a flag changes.
 */
private var ManagedAccountScreenState.change: Boolean
    get() = changeDelegate.value
    set(value) { changeDelegate.value = value }

private var ManagedAccountScreenState.logout: Boolean
    get() = logoutDelegate.value
    set(value) { logoutDelegate.value = value }

private var ManagedAccountScreenState.passwordForm: Boolean
    get() = passwordFormDelegate.value
    set(value) { passwordFormDelegate.value = value }

private fun ManagedAccountScreenState.closePasswordForm() {
    passwordForm = false
    // This runs from a plain handler, so the suspending delay-then-focus call is launched in the
    // held scope. It only runs on TV.
    if (tv) scope.launch { closePasswordFocus(passwordButtonFocus) }
}

// Back closes the password form, then the change form, and only then leaves the screen.
private fun ManagedAccountScreenState.handleBack() {
    when {
        // While a password change is in progress, back does nothing at all; it does not fall
        // through to the later branches.
        passwordForm -> if (!state.changingPassword) closePasswordForm()
        change -> change = false
        // A supplied exit callback wins over changing state.screen. Otherwise the screen goes to
        // "settings" if accountReturnScreen is "settings", else to "home" on TV or "more"
        // elsewhere.
        exit != null -> exit()
        else -> state.screen = if (state.accountReturnScreen == "settings") "settings" else if (tv) "home" else "more"
    }
}

@Composable
fun CatalogUpdateDialog(model: TvModel) {
    // Nothing is drawn while catalogUpdate is null. Dismissing the dialog from outside calls
    // declineCatalogUpdate, the same as the "Później" button.
    val update = model.catalogUpdate ?: return
    AlertDialog(
        onDismissRequest = { model.declineCatalogUpdate() },
        confirmButton = {
            TextButton(
                onClick = { model.acceptCatalogUpdate() },
                modifier = Modifier.focusOutline().testTag("catalog-update-download")
            ) { Text("Pobierz") }
        },
        dismissButton = {
            TextButton(
                onClick = { model.declineCatalogUpdate() },
                modifier = Modifier.focusOutline().testTag("catalog-update-later")
            ) { Text("Później") }
        },
        title = { Text("Aktualizacja listy Nordvia") },
        text = {
            Text(
                "${CatalogListText.summary(update)}\n\nJeśli coś nie działa (np. kanał lub film się nie włącza), nowe listy mogą to naprawić. Bez pobierania zostaje obecna lista.",
                modifier = Modifier.testTag("catalog-update-text")
            )
        }
    )
}
