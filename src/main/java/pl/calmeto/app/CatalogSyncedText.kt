/*
 * Renders a catalogue status block from a TvModel: a last-checked timestamp, one line per list in
 * the model's catalogue status, and, for the owner of the current source, buttons to recheck the
 * lists and accept updates. All text and enabled states are read from the model while composing.
 * The buttons only call model methods and leave updating checkingCatalog, busy and catalogStatus
 * to the model.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

// Shows when the catalogue lists were last checked, the state of each list, and the
// buttons for checking and accepting catalogue updates.
@Composable
fun CatalogSyncedText(model: TvModel) {
    // A value of zero or less is shown as never checked; a positive value is passed to Date as
    // epoch milliseconds.
    val at = model.catalogSyncedAt()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The timestamp uses the device locale's short date and time styles.
        Text(
            text = if (at > 0) "Listy sprawdzone: " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(at))
            else "Listy nie były jeszcze sprawdzane na tym urządzeniu.",
            modifier = Modifier.testTag("catalog-synced-at"),
            style = MaterialTheme.typography.bodySmall,
        )
        // A null catalogStatus shows no list lines, and a negative rows count drops the count, so
        // rows = 12 appends " · 12 pozycji" while -1 shows the state alone.
        model.catalogStatus?.let { status ->
            status.lists.forEach { l ->
                Text(
                    CatalogListText.state(l) + if (l.rows >= 0) " · ${l.rows} pozycji" else "",
                    modifier = Modifier.testTag("catalog-list-${l.section.name}"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Only the owner of the current source may check for and accept catalogue updates.
        model.source?.takeIf { FrogAccess.owns(it) }?.let {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The button stays disabled, with a progress label, until the model clears
                // checkingCatalog.
                OutlinedButton(onClick = { model.checkCatalogNow() }, modifier = Modifier.focusOutline().testTag("catalog-check-now"), enabled = !model.checkingCatalog) {
                    Text(if (model.checkingCatalog) "Sprawdzanie…" else "Sprawdź listy")
                }
                // The accept button appears only when a status exists with current false, and it
                // is disabled while the model is busy.
                model.catalogStatus?.takeIf { !it.current }?.let {
                    OutlinedButton(onClick = { model.acceptCatalogUpdate() }, modifier = Modifier.focusOutline().testTag("catalog-download-changes"), enabled = !model.busy) {
                        // The icon has a null content description, so the text supplies the
                        // button's label.
                        Icon(Icons.Rounded.Download, null, modifier = Modifier.size(16.dp))
                        Text("Pobierz zmiany")
                    }
                }
            }
        }
    }
}
