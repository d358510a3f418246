/*
 * Shows a password change form for the account in model.source, first asking the server, off the
 * main thread, whether it offers the change. The check runs again when the account changes or the
 * retry button bumps attempts. Its result picks the checking text, the error with retry, or the
 * three fields with submit. Submission goes to model.changeAccountPassword, and the model's
 * changingPassword, passwordChangeSuccess and passwordChangeError values disable controls, clear
 * the fields and show messages. In TV mode, focus moves after a frame to the first field, the
 * close button or the submit button.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AccountPasswordForm(
    model: TvModel,
    close: () -> Unit,
) {
    // With no source on the model, the composable returns at once and shows nothing.
    val account = model.source ?: return
    val tvMode = LocalTvMode.current
    val currentFocus = remember { FocusRequester() }
    val closeFocus = remember { FocusRequester() }
    val retryFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var repeatedPassword by remember { mutableStateOf("") }
    // null means the check is still running, true means the change is offered, and false means it
    // is not offered or the check failed; keying on sourceKey resets it for a different account.
    var availability by remember(account.sourceKey) { mutableStateOf<Boolean?>(null) }
    var availabilityError by remember { mutableStateOf("") }
    // Counts retry presses; because it is a key of the check effect below, each increment cancels
    // and restarts the check.
    var attempts by remember { mutableIntStateOf(0) }
    // Re-checked whenever the account changes or the user asks to retry.
    LaunchedEffect(account.sourceKey, attempts) {
        // Reset first so the UI falls back to the checking text and an earlier connection error
        // does not linger while the new request runs.
        availability = null
        availabilityError = ""
        try {
            // The server call blocks, so it runs on the IO dispatcher rather than the composition
            // thread.
            val result = withContext(Dispatchers.IO) { checkPasswordChangeAvailability(account) }
            availability = result
        } catch (cancelled: CancellationException) {
            // Cancellation from a restarted or disposed effect is rethrown so it is not shown as a
            // server failure.
            throw cancelled
        } catch (error: Exception) {
            // Any other failure takes the false branch, and the stored message replaces that
            // branch's default "not offered" text.
            availability = false
            availabilityError = "Nie udało się sprawdzić serwera. Sprawdź połączenie i spróbuj ponownie."
        }
    }
    // Once the change succeeds, the typed passwords are dropped from state.
    LaunchedEffect(model.passwordChangeSuccess) {
        if (model.passwordChangeSuccess) {
            currentPassword = ""
            newPassword = ""
            repeatedPassword = ""
        }
    }
    LaunchedEffect(availability, model.passwordChangeSuccess) {
        if (!tvMode) {
            return@LaunchedEffect
        }
        // Waiting one frame lets the newly composed targets attach before focus is requested;
        // runCatching swallows the exception from a requester whose node is not in the tree, such
        // as currentFocus while availability is false.
        withFrameNanos { }
        runCatching {
            // Success is checked first: after a change availability is still true, yet focus goes
            // to the close button because the fields are gone.
            when {
                model.passwordChangeSuccess -> closeFocus.requestFocus()
                availability == true -> currentFocus.requestFocus()
            }
        }
    }
    LaunchedEffect(model.passwordChangeError) {
        // retryFocus is attached to the submit button, so after an error TV focus returns there
        // for another attempt.
        if (tvMode && model.passwordChangeError.isNotBlank()) {
            withFrameNanos { }
            runCatching { retryFocus.requestFocus() }
        }
    }

    // Hides the soft keyboard, then passes the three raw strings to the model without checking
    // them here.
    fun submitPasswordChange() {
        keyboard?.hide()
        model.changeAccountPassword(
            current = currentPassword,
            new = newPassword,
            repeated = repeatedPassword,
        )
    }

    Column(
        modifier = Modifier
            .widthIn(max = 600.dp)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Zmień hasło", style = MaterialTheme.typography.headlineSmall)
        Text("Konto: ${account.username}. Login, historia i własne listy pozostaną bez zmian.")
        // On success the whole availability branch, fields included, is replaced by the
        // confirmation texts.
        if (model.passwordChangeSuccess) {
            Text(
                "Hasło zostało zmienione na serwerze. Inne urządzenia będą wymagały nowego hasła.",
                modifier = Modifier.testTag("password-change-success"),
            )
            Text(
                "Już rozpoczęta transmisja na innym urządzeniu może trwać do jej zakończenia.",
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            when (availability) {
                null -> Text("Sprawdzanie dostępności zmiany hasła…")
                false -> {
                    Text(
                        availabilityError.ifBlank { "Serwer nie udostępnia jeszcze zmiany hasła." },
                        color = MaterialTheme.colorScheme.error,
                    )
                    // In TV mode focus moves to close because pressing retry resets availability
                    // to null, which removes this button from the tree.
                    OutlinedButton(
                        onClick = {
                            attempts += 1
                            if (tvMode) {
                                runCatching { closeFocus.requestFocus() }
                            }
                        },
                        modifier = Modifier
                            .focusOutline()
                            .testTag("password-capability-retry"),
                    ) {
                        retryButtonContent()
                    }
                }

                true -> {
                    AccountPasswordField(
                        label = "Obecne hasło",
                        value = currentPassword,
                        change = { currentPassword = it },
                        enabled = !model.changingPassword,
                        tag = "password-current",
                        modifier = Modifier.focusRequester(currentFocus),
                    )
                    AccountPasswordField(
                        label = "Nowe hasło",
                        value = newPassword,
                        change = { newPassword = it },
                        enabled = !model.changingPassword,
                        tag = "password-new",
                    )
                    AccountPasswordField(
                        label = "Powtórz nowe hasło",
                        value = repeatedPassword,
                        change = { repeatedPassword = it },
                        enabled = !model.changingPassword,
                        tag = "password-repeat",
                    )
                    Text(
                        "Od 15 do 128 znaków. Możesz używać spacji i polskich znaków.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // In TV mode the button is always enabled; otherwise it needs no change in
                    // progress and all three fields non-empty, e.g. current and new filled but
                    // repeat empty leaves it disabled.
                    Button(
                        onClick = ::submitPasswordChange,
                        modifier = Modifier
                            .focusRequester(retryFocus)
                            .focusOutline()
                            .testTag("password-submit"),
                        enabled = tvMode || (
                            !model.changingPassword &&
                                currentPassword.isNotEmpty() &&
                                newPassword.isNotEmpty() &&
                                repeatedPassword.isNotEmpty()
                            ),
                    ) { Text(if (model.changingPassword) "Zmienianie hasła…" else "Zapisz nowe hasło") }
                    Text(
                        "Nowe hasło będzie obowiązywać na wszystkich urządzeniach. " +
                            "Zapisz je przed zatwierdzeniem.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // The model's error is shown below whichever branch is visible, including after success.
        if (model.passwordChangeError.isNotBlank()) {
            Text(
                model.passwordChangeError,
                modifier = Modifier.testTag("password-change-error"),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // onClick checks changingPassword itself because in TV mode the button stays enabled while
        // the change runs.
        TextButton(
            onClick = { if (!model.changingPassword) close() },
            modifier = Modifier
                .focusRequester(closeFocus)
                .focusOutline()
                .testTag("password-close"),
            enabled = tvMode || !model.changingPassword,
        ) { Text(if (model.passwordChangeSuccess) "Gotowe" else "Anuluj") }
    }
}

// Asks the account server whether it offers the password change.
private fun checkPasswordChangeAvailability(account: Source): Boolean = AccountPasswordApi().available(account)

/**
 * Label for the retry button in the unavailable branch.
 */
@Composable
private fun retryButtonContent() {
    Text("Spróbuj ponownie")
}
