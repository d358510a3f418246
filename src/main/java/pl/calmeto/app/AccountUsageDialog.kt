/*
 * Shows a confirmation dialog driven by the model's pending account warning. Nothing renders while
 * accountWarning is null. Dismissing or cancelling clears that field, and the continue button
 * hands off to acceptAccountWarning.
 */
package pl.calmeto.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun AccountUsageDialog(model: TvModel) {
    // The early return ends composition here, so the dialog disappears as soon as the model's
    // warning becomes null.
    val warning = model.accountWarning ?: return
    // Tapping outside, pressing back and pressing Cancel all clear the same field, so each closes
    // the dialog without accepting.
    AlertDialog(
        onDismissRequest = { model.accountWarning = null },
        confirmButton = {
            TextButton(
                onClick = { model.acceptAccountWarning() },
                modifier = Modifier.focusOutline().testTag("account-usage-continue")
            ) { Text("Kontynuuj") }
        },
        dismissButton = {
            TextButton(
                onClick = { model.accountWarning = null },
                modifier = Modifier.focusOutline().testTag("account-usage-cancel")
            ) { Text("Anuluj") }
        },
        title = { Text("Ostrzeżenie o koncie") },
        text = {
            Text(
                "${warning.usage.label}.\n\n" +
                    "Telefon korzysta z transmisji płatnej lub komórkowej. Jeśli TV odtwarza na domowym Wi-Fi, " +
                    "dostawca może odrzucić drugi publiczny adres IP.\n\n" +
                    "Kilka urządzeń na wspólnym Wi-Fi może działać poprawnie. Sam licznik nie pokazuje adresów IP " +
                    "ani zasad dostawcy."
            )
        }
    )
}
