/*
 * Shows and edits this device's name, and lists on request the devices an account server reports
 * as watching or recording on an account. DeviceNameSetting reads the name from app.deviceReports
 * and opens DeviceNameDialog. Saving renames, re-reads the stored name, shows a self-clearing
 * confirmation and closes through closeEditor, which on TV returns focus to the edit button.
 * DeviceSettings can embed that row, and its refresh button launches refreshDevices in the
 * composition's scope. refreshDevices reports busy, error and the device list back through
 * callbacks, and each returned JSONObject is rendered as one card.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun DeviceNameSetting() {
  val app = LocalContext.current.jankesApplication
  val scope = rememberCoroutineScope()
  // The name is read once at first composition and is only re-read after a save, so renames made
  // elsewhere are not picked up until then.
  var name by remember { mutableStateOf(app.deviceReports.name()) }
  var editing by remember { mutableStateOf(false) }
  var confirmation by remember { mutableStateOf("") }
  val editFocus = remember { FocusRequester() }
  val tv = LocalTvMode.current
  // The save confirmation clears itself after four seconds.
  LaunchedEffect(confirmation) {
    // Because the effect is keyed on the text, a second save within four seconds restarts the
    // timer; clearing it to blank relaunches the effect, which then does nothing.
    if (confirmation.isNotBlank()) {
      kotlinx.coroutines.delay(4000)
      confirmation = ""
    }
  }
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Row(
      Modifier.fillMaxWidth().heightIn(min = 48.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // Long names are capped to two lines with an ellipsis.
      Text(
        "Nazwa urządzenia: $name",
        Modifier.weight(1f).testTag("device-name-current"),
        lineHeight = 22.sp,
        fontSize = 16.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
      // editFocus is attached here so closeEditor can move TV focus back onto this button once the
      // dialog is gone.
      OutlinedButton(
        onClick = { editing = true },
        Modifier.focusRequester(editFocus).focusOutline().testTag("device-name-edit"),
      ) { Text("Edytuj") }
    }
    if (confirmation.isNotBlank()) {
      Text(
        confirmation,
        Modifier.testTag("device-name-confirmation"),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodySmall,
      )
    }
    when {
      // The dialog exists only while editing is true, so each opening composes it afresh and its
      // text starts again from the current name.
      editing -> {
        DeviceNameDialog(
          current = name,
          save = {
            app.deviceReports.rename(it)
            name = app.deviceReports.name()
            confirmation = "Zapisano nazwę: $name"
            closeEditor(tv, scope, { editing = it }, editFocus)
          },
          cancel = { closeEditor(tv, scope, { editing = it }, editFocus) },
        )
      }
    }
  }
}

// Closes the device-name editor. On TV, focus goes back to the "Edytuj" button after waiting two
// frames for it to return to composition; a failed focus request is ignored. Mobile restores no focus.
private fun closeEditor(
  tv: Boolean,
  scope: kotlinx.coroutines.CoroutineScope,
  setEditing: (Boolean) -> Unit,
  editFocus: FocusRequester,
) {
  // Clearing editing first removes the dialog; the frame waits below give that recomposition time
  // to apply before focus moves.
  setEditing(false)
  if (!tv) return
  scope.launch {
    withFrameNanos {}
    withFrameNanos {}
    runCatching { editFocus.requestFocus() }
  }
}

@Composable
fun DeviceSettings(account: Source, showName: Boolean = true) {
  val app = LocalContext.current.jankesApplication
  val scope = rememberCoroutineScope()
  var name by remember { mutableStateOf(app.deviceReports.name()) }
  // Keyed on account, so switching accounts resets the list to null, meaning "not checked yet",
  // which differs from an empty list.
  var devices by remember(account) { mutableStateOf<List<JSONObject>?>(null) }
  var busy by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf("") }
  var editing by remember { mutableStateOf(false) }
  var confirmation by remember { mutableStateOf("") }
  val editFocus = remember { FocusRequester() }
  val tv = LocalTvMode.current

  // The confirmation clears itself after four seconds.
  LaunchedEffect(confirmation) {
    if (confirmation.isNotBlank()) {
      kotlinx.coroutines.delay(4000)
      confirmation = ""
    }
  }
  Column(
    Modifier.fillMaxWidth().testTag("account-devices"),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Text("Urządzenia", style = MaterialTheme.typography.titleMedium)
    if (showName) DeviceNameSetting()
    Button(
      onClick = {
        if (!busy) scope.launch { refreshDevices(busy = { busy = it }, error = { error = it }, app, account) { devices = it } }
      },
      Modifier.focusOutline().testTag("devices-refresh"),
      // On TV the button stays enabled while busy; the click handler ignores presses then.
      enabled = tv || !busy,
    ) { Text(if (busy) "Sprawdzanie…" else "Sprawdź urządzenia") }
    Text(
      "Lista odświeża się wyłącznie na żądanie. Aktywne oglądanie i nagrywanie wysyła potwierdzenie co 90 sekund.",
      style = MaterialTheme.typography.bodySmall,
    )
    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    when {
      // Null shows nothing, while an empty list shows the "no reports" message; only a completed
      // refresh yields a list.
      devices != null && devices!!.isEmpty() ->
        Text("Brak zgłoszonego oglądania lub nagrywania na tym koncie.")
    }
    devices?.forEach { device ->
      CinemaRowCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
          // optString gives an empty string when the key is missing, so a nameless device shows a
          // blank title.
          Text(device.optString("device_name"), style = MaterialTheme.typography.titleSmall)
          // Only the exact value "recent_report" counts as fresh; otherwise the state is replaced
          // by the unconfirmed label, though the age is still shown.
          val fresh = device.optString("evidence") == "recent_report"
          // A missing or unrecognised reported_state falls to the last label.
          val state = when (device.optString("reported_state")) {
            "playing" -> "Odtwarza"
            "paused" -> "Pauza"
            "recording" -> "Nagrywa"
            else -> "Rozpoczyna"
          }
          // optLong gives 0 for a missing age. For example, fresh, "paused" and age_seconds 42
          // renders the pause label followed by "42 s temu".
          Text("${if (fresh) state else "Stan niepotwierdzony"} · zgłoszono ${device.optLong("age_seconds")} s temu")
          Text(
            when {
              // isNull is checked first because it is true for both a missing key and JSON null,
              // where optBoolean would return false and show a different network.
              device.isNull("same_observed_ip") -> "Sieć: nie ustalono"
              device.optBoolean("same_observed_ip") -> "Ta sama sieć publiczna"
              else -> "Inna sieć publiczna"
            },
            style = MaterialTheme.typography.bodySmall,
          )
        }
      }
    }
    Text(
      "To zgłoszenia Jankes TV. Licznik połączeń dostawcy może obejmować inne aplikacje. Brak świeżego zgłoszenia nie potwierdza zwolnienia połączenia.",
      style = MaterialTheme.typography.bodySmall,
    )
  }
}

// Same as closeEditor, for this section's editor state; not called.
private fun closeSettingsEditor(
  tv: Boolean,
  scope: kotlinx.coroutines.CoroutineScope,
  setEditing: (Boolean) -> Unit,
  editFocus: FocusRequester,
) {
  setEditing(false)
  if (!tv) return
  scope.launch {
    withFrameNanos {}
    withFrameNanos {}
    runCatching { editFocus.requestFocus() }
  }
}

@Composable
private fun DeviceNameDialog(current: String, save: (String) -> Unit, cancel: () -> Unit) {
  var text by remember { mutableStateOf(current) }
  // On TV the dialog opens with focus on a button that switches to typing; on mobile the text
  // field is shown and focused right away. Focus is requested one frame after each switch and a
  // failed request is ignored.
  val tv = LocalTvMode.current
  var typing by remember { mutableStateOf(!tv) }
  val field = remember { FocusRequester() }
  val start = remember { FocusRequester() }
  // Runs on opening and on every switch of typing; the one-frame wait lets the newly shown field
  // or button attach to its requester.
  LaunchedEffect(typing) {
    withFrameNanos {}
    runCatching { if (typing) field.requestFocus() else start.requestFocus() }
  }
  // Back or an outside tap goes through cancel, so focus is restored on TV just as with the cancel
  // button.
  AlertDialog(
    onDismissRequest = cancel,
    title = { Text("Nazwa urządzenia") },
    text = {
      if (typing) OutlinedTextField(
        value = text,
        onValueChange = { text = it.take(64) },
        Modifier.fillMaxWidth().focusRequester(field).testTag("device-name"),
        label = { Text("Nazwa") },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { if (text.isNotBlank()) save(text) }),
        singleLine = true,
      ) else OutlinedButton(
        onClick = { typing = true },
        Modifier.fillMaxWidth().focusRequester(start).focusOutline().testTag("device-name-type"),
      ) { Text(text) }
    },
    confirmButton = {
      TextButton(
        { save(text) },
        Modifier.focusOutline().testTag("device-name-save"),
        enabled = text.isNotBlank(),
      ) { Text("Zapisz") }
    },
    dismissButton = {
      TextButton(cancel, Modifier.focusOutline().testTag("device-name-cancel")) { Text("Anuluj") }
    },
  )
}

// Asks the account server for the devices that reported watching or recording on this account.
private suspend fun refreshDevices(
  busy: (Boolean) -> Unit,
  error: (String) -> Unit,
  app: JankesApplication,
  account: Source,
  devices: (List<JSONObject>) -> Unit,
) {
  // Busy is set and the old error cleared before the request; the finally block clears busy on
  // success, failure and cancellation alike.
  busy(true)
  error("")
  try {
    // The call runs on the IO dispatcher, and the result is delivered back on the caller's
    // context. A response without a "devices" array becomes an empty list, not null.
    devices(withContext(Dispatchers.IO) { app.managedApi.call(account, "/jankes/devices").json.optJSONArray("devices")?.objects().orEmpty() })
  } catch (e: CancellationException) {
    // Cancellation is rethrown so that leaving the screen stops the work instead of showing the
    // error text.
    throw e
  } catch (_: Exception) {
    error("Nie udało się sprawdzić urządzeń. Sprawdź połączenie i spróbuj ponownie.")
  } finally {
    busy(false)
  }
}
