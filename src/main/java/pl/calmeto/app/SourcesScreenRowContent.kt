/*
 * Lays out one source card: its name, its type with an active marker and, only for the active
 * Xtream source, the account usage with a refresh button and a note on IP limits, followed by the
 * row actions. The action buttons only write to the shared editing, adding and deleting states,
 * and the code that reads those states acts on them. Callers pass the same tv flag to every
 * button, and that flag decides whether a busy button stays enabled.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Zawartość karty źródła: nazwa, typ, stan konta Xtream i akcje.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.SourcesScreenRowContent(
    source: Source,
    model: TvModel,
    tv: Boolean,
    editing: MutableState<Source?>,
    adding: MutableState<Boolean>,
    deleting: MutableState<Source?>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(source.displayName, style = MaterialTheme.typography.titleMedium)
        // A source is active when the model's current source has the same sourceKey as this card.
        // For example, the connected Xtream card reads "Xtream Codes · aktywna". Any type other
        // than XTREAM is shown as M3U.
        Text(
            (if (source.type == SourceType.XTREAM) "Xtream Codes" else "M3U") +
                if (model.source?.sourceKey == source.sourceKey) " · aktywna" else "",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Usage is shown only when this card is the active source and is also Xtream, so inactive
        // cards never show account state.
        if (
            model.source?.sourceKey == source.sourceKey &&
            source.type == SourceType.XTREAM
        ) {
            Text(
                model.accountUsage?.label ?: "Zajętość konta nieznana",
                style = MaterialTheme.typography.bodySmall,
            )
            // Remembered per model. The click checks checkingAccount itself, because on TV the
            // button stays enabled during a check so that it keeps focus, and a repeated press
            // must not start another refresh.
            val refresh = remember(model) {
                {
                    if (!model.checkingAccount) {
                        model.refreshAccountUsage()
                    }
                }
            }
            TextButton(
                onClick = refresh,
                modifier = Modifier.focusOutline().testTag("account-status-refresh"),
                enabled = tv || !model.checkingAccount,
            ) { AccountUsageRefreshLabel(model) }
            Text(
                "Licznik nie pokazuje adresów IP. Wiele urządzeń na wspólnym Wi-Fi może działać; " +
                    "użycie innej sieci zależy od limitów dostawcy.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SourceRowActions(source, model, tv, editing, adding, deleting)
        }
    }
}

@Composable
internal fun AccountUsageRefreshLabel(model: TvModel) {
    // The label follows checkingAccount, so it reads Sprawdzanie… while that flag is set.
    Text(if (model.checkingAccount) "Sprawdzanie…" else "Sprawdź zajętość konta")
}

// Edycja otwiera logowanie z loginem tego źródła, dodanie pusty formularz, usunięcie pyta o zgodę.
@Composable
internal fun SourceRowActions(
    source: Source,
    model: TvModel,
    tv: Boolean,
    editing: MutableState<Source?>,
    adding: MutableState<Boolean>,
    deleting: MutableState<Source?>,
) {
    // On TV the buttons stay enabled so they keep focus; the click is ignored while busy.
    TextButton(
        onClick = { if (!model.busy) editing.value = source },
        modifier = Modifier.focusOutline().testTag("source-edit"),
        enabled = tv || !model.busy,
    ) { Text("Zmień dane logowania") }
    // Unlike edit and delete, adding is never gated on busy.
    TextButton(
        onClick = { adding.value = true },
        modifier = Modifier.focusOutline().testTag("source-add"),
    ) { Text("Dodaj konto") }
    // Delete only marks this source in deleting. DeleteConfirmButton receives that state and does
    // the actual removal.
    TextButton(
        onClick = { if (!model.busy) deleting.value = source },
        modifier = Modifier.focusOutline().testTag("source-delete"),
        enabled = tv || !model.busy,
    ) { Text("Usuń") }
}
