/*
 * Draws the account page, choosing one of three views: the password form, an account summary with
 * status checks and actions, or the login form, which serves both for switching accounts and for
 * when no source exists. Three remembered flags (change, logout, passwordForm) and whether
 * model.source is set decide which view shows. The system back key and the on-screen back control
 * share one handler. That handler closes the password form first, then leaves account switching,
 * and only then calls exit. A logout confirmation dialog is drawn outside the column and calls
 * disconnect only on confirm.
 */
package pl.calmeto.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each of these six helpers only reads or writes the value of the state passed in and holds
 * nothing of its own.
 */
private fun frogLoginUsername(state: MutableState<String>): String {
    return state.value
}

private fun setFrogLoginUsername(state: MutableState<String>, s: String) {
    state.value = s
}

private fun frogLoginPassword(state: MutableState<String>): String {
    return state.value
}

private fun setFrogLoginPassword(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Unlike the other five helpers, this one is public, so code outside this file can read a
 * visibility flag through it.
 */
fun frogLoginVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFrogLoginVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

@Composable
fun ManagedAccountScreen(model: TvModel, embedded: Boolean = false, exit: (() -> Unit)? = null) {
    // While true, the login form is shown prefilled with the current source, so the user can
    // switch accounts without logging out.
    var change by remember { mutableStateOf(false) }
    var logout by remember { mutableStateOf(false) }
    var passwordForm by remember { mutableStateOf(false) }
    val tv = LocalTvMode.current
    val passwordButtonFocus = remember { FocusRequester() }
    val coroutineScope = rememberCoroutineScope()
    // On TV, focus is asked for 180 ms after the form closes, so the summary that holds the
    // password button has been composed again. Otherwise focus would be lost when the form
    // disappears.
    val closePasswordForm: () -> Unit = remember(tv, coroutineScope) {
        {
            passwordForm = false
            if (tv) {
                coroutineScope.launch {
                    delay(180)
                    passwordButtonFocus.requestFocus()
                }
            }
        }
    }
    // Keyed on busy, so this also runs on first composition. For example, after switching
    // accounts: busy goes from true to false, a source is set and the message is blank, so change
    // is cleared and the summary returns. A non-blank message keeps the login form open.
    LaunchedEffect(model.busy) {
        if (!model.busy && model.source != null && model.message.isBlank()) {
            change = false
        }
    }
    // Order matters: an open password form is closed before account switching is left. With exit
    // null, back at the top level does nothing, yet BackHandler still takes the key.
    val handleBack: () -> Unit = remember(model, closePasswordForm, exit, tv) {
        {
            when {
                passwordForm -> closePasswordForm.invoke()
                change -> change = false
                else -> exit?.invoke()
            }
        }
    }
    BackHandler(onBack = handleBack)
    Column(Modifier.fillMaxSize().padding(horizontal = if (embedded) 0.dp else 16.dp), verticalArrangement = Arrangement.Top){
        // The test tag differs when embedded, so tests can tell the two back controls apart.
        PageBack("Moje konto", handleBack, if (embedded) "account-page-back" else "page-back")
        // The form needs a source. If the source becomes null while passwordForm is still true,
        // the login branch is shown instead.
        if (passwordForm && model.source != null) {
            AccountPasswordForm(model, closePasswordForm)
        } else if(model.source!=null&&!change){
            Column(
                modifier = Modifier
                    .widthIn(max = 700.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(if (tv) 10.dp else 14.dp)
            ){
                Text("Jankes TV · wersja testowa",style=if(tv)MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge)
                Text("Login: ${model.source!!.username}")
                CinemaRowCard(Modifier.fillMaxWidth()) {
                    Column(
                        Modifier.padding(if (tv) 12.dp else 16.dp),
                        verticalArrangement = Arrangement.spacedBy(if (tv) 6.dp else 8.dp)
                    ) {
                        Text(
                            "Status konta",
                            style = MaterialTheme.typography.titleMedium
                        )
                        // Branches are checked in order: no check yet (timestamp 0), then a
                        // provider that gives no count, then zero. Any other count, such as active
                        // = 2, reads as in use.
                        val inUseText = when {
                            model.accountCheckedAt == 0L ->
                                "Naciśnij przycisk poniżej, aby sprawdzić, czy konto jest używane."

                            model.accountUsage?.active == null ->
                                "Dostawca nie udostępnia aktualnej liczby połączeń."

                            model.accountUsage?.active == 0 ->
                                "Dostawca nie zgłasza aktywnego odtwarzania."

                            else ->
                                "Konto jest obecnie używane do odtwarzania."
                        }
                        Text(
                            inUseText,
                            modifier = Modifier.testTag("account-in-use")
                        )
                        // The connections line appears only after at least one check, with a
                        // fallback when the provider gave no label.
                        if (model.accountCheckedAt > 0) {
                            val usageText = model.accountUsage?.label
                                ?: "Połączenia u dostawcy: brak danych"
                            Text(
                                usageText,
                                modifier = Modifier.testTag("account-connections")
                            )
                        }
                        Text(
                            "Sprawdzanie tylko na żądanie. Wynik dotyczy aktywnego odtwarzania; dostawca może pokazywać dane z opóźnieniem do 60 sekund.",
                            style = MaterialTheme.typography.bodySmall
                        )
                        if (model.accountCheckedAt > 0) {
                            // accountCheckedAt is taken as epoch milliseconds and shown as a short
                            // time in the default locale.
                            Text(
                                "Sprawdzono: ${
                                    java.text.DateFormat.getTimeInstance(
                                        java.text.DateFormat.SHORT
                                    ).format(java.util.Date(model.accountCheckedAt))
                                }",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        if (model.accountStatusError.isNotBlank()) {
                            Text(model.accountStatusError, color = MaterialTheme.colorScheme.error)
                        }
                        // On TV the button stays enabled during a check, so the onClick guard is
                        // what blocks a second concurrent refresh. The source refresh button below
                        // follows the same pattern.
                        OutlinedButton(
                            onClick = { if (!model.checkingAccount) model.refreshAccountUsage() },
                            modifier = Modifier.focusOutline().testTag("account-status-refresh"),
                            enabled = tv || !model.checkingAccount
                        ) { Text(if (model.checkingAccount) "Sprawdzanie…" else "Sprawdź konto") }
                    }
                }
                DeviceSettings(model.source!!, false)
                Button({if (!model.busy) model.refreshSource()},Modifier.focusOutline(),enabled=tv||!model.busy){Text("Odśwież źródło i informacje")}
                CatalogSyncedText(model)
                // The old password message is cleared before the form opens, so a previous result
                // is not shown in the new form.
                OutlinedButton(
                    onClick = {
                        model.resetPasswordMessage()
                        passwordForm = true
                    },
                    modifier = Modifier
                        .focusRequester(passwordButtonFocus)
                        .focusOutline()
                        .testTag("account-change-password")
                ) { Text("Zmień hasło") }
                OutlinedButton({change = true},Modifier.focusOutline()){Text("Zmień konto")}
                TextButton({logout=true},Modifier.focusOutline().testTag("account-logout")){Text("Wyloguj")}
                if(model.message.isNotBlank())Text(model.message)
                Spacer(Modifier.height(20.dp))
            }
        } else FrogLogin(model, if (change) model.source else null)
    }
    // Tapping outside or pressing cancel only clears the flag. Confirm clears it and then calls
    // disconnect.
    if(logout)AlertDialog({logout=false},confirmButton={TextButton({logout=false;model.disconnect()}){Text("Wyloguj")}},dismissButton={TextButton({logout=false}){Text("Anuluj")}},title={Text("Wylogować z konta?")},text={Text("Zapisane konto Xtream i ulubione na tym urządzeniu zostaną usunięte.")})
}
