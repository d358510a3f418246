/*
 * Shows three Compose alert dialogs that gate playback on metered networks. Each is drawn only
 * while its TvModel property is non-null, and each button calls a TvModel method that resolves
 * that state. The heavy-version dialog can offer a lighter channel version. The metered dialog may
 * fetch a file-size estimate on the IO dispatcher and can store the user's network choice in
 * settings. The data-limit dialog reports monthly usage against the configured limit. The
 * estimate's HTTP Call is tied to the pending title's URL and is cancelled when the dialog leaves
 * composition, including a call that only starts afterwards.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

@Composable
internal fun HeavyVersionDialog(model: TvModel) {
    // The dialog vanishes once the model clears heavyWarning, and dismissing it outside the
    // buttons counts as cancelling.
    val warning = model.heavyWarning ?: return
    AlertDialog(
        onDismissRequest = { model.cancelHeavyVersion() },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The lighter-version button exists only when the warning carries a lighter entry;
                // otherwise the only choices are confirm and cancel.
                warning.lighter?.let { lighter ->
                    TextButton(
                        onClick = { model.chooseLighterVersion() },
                        modifier = Modifier.focusOutline().testTag("heavy-version-lighter")
                    ) {
                        heavyVersionLighterLabel(model, lighter)
                    }
                }
                TextButton(
                    onClick = { model.confirmHeavyVersion() },
                    modifier = Modifier.focusOutline().testTag("heavy-version-confirm")
                ) {
                    confirmLabel()
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = { model.cancelHeavyVersion() },
                modifier = Modifier.focusOutline().testTag("heavy-version-cancel")
            ) { cancelLabel() }
        },
        title = { heavyVersionTitle() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(warning.entry.displayTitle)
                Text("Wersja ${model.channelVersionLabel(warning.entry)} w sieci komórkowej zużywa około ${formatGigabytes(warning.gbPerHour)} GB na godzinę oglądania.")
                warning.lighter?.let { lighter ->
                    val lighterLabel = model.channelVersionLabel(lighter)
                    // The hourly figure is looked up by the lighter version's label, and 1.0 is
                    // shown when the policy has no figure for that label.
                    val gb = NetworkDataPolicy.gigabytesPerHour(model.channelVersionLabel(lighter)) ?: 1.0
                    Text("Lżejsza wersja od dostawcy: $lighterLabel — około ${formatGigabytes(gb)} GB na godzinę.")
                }
            }
        }
    )
}

/**
 * Whole values print without a fraction and others use a comma separator, e.g. 3.0 becomes "3" and
 * 1.5 becomes "1,5".
 */
private fun formatGigabytes(value: Double): String =
    if (value % 1.0 == 0.0) value.toInt().toString() else value.toString().replace('.', ',')

@Composable
internal fun MeteredPlaybackDialog(model: TvModel) {
    val pending = model.meteredRequest ?: return
    val estimateOnly = model.meteredEstimateOnly
    // Starts checked, so confirming or declining stores the policy unless the user unticks it.
    var rememberChoice by remember { mutableStateOf(true) }
    // The call holder, the disposed flag and the estimate are all keyed on the pending URL, so a
    // new title starts with fresh state seeded from the model's estimate.
    val estimateCall = remember(pending.first.url) { AtomicReference<Call?>(null) }
    val estimateDisposed = remember(pending.first.url) { AtomicBoolean(false) }
    var estimate by remember(pending.first.url) { mutableStateOf(model.meteredEstimateBytes) }
    // The flag is set before cancelling, so a call that registers after this point is cancelled by
    // the estimateSize callback instead. Cancelling the coroutine alone would not stop a blocking
    // HTTP call.
    DisposableEffect(pending.first.url) { onDispose { estimateDisposed.set(true); estimateCall.getAndSet(null)?.cancel() } }
    LaunchedEffect(pending.first.url) {
        // A fetch happens only when no estimate is known yet, the title is not live and the
        // estimate setting is on. For a given URL it runs once.
        if (estimate == null && pending.first.section != Section.LIVE &&
            model.settings.bool("mobileEstimate")
        ) {
            estimate = withContext(Dispatchers.IO) { estimateSize(pending, estimateCall, estimateDisposed) }
        }
    }
    AlertDialog(
        onDismissRequest = { model.cancelMeteredPlayback() },
        confirmButton = {
            TextButton(
                onClick = {
                if (rememberChoice && !estimateOnly) model.settings.put("mobilePlaybackPolicy", "allow")
                model.confirmMeteredPlayback()
            },
                modifier = Modifier.testTag("metered-play-confirm")
            ) { meteredConfirmLabel(estimateOnly, rememberChoice) }
        },
        dismissButton = {
            TextButton(
                onClick = {
                if (rememberChoice && !estimateOnly) model.settings.put("mobilePlaybackPolicy", "wifiOnly")
                model.cancelMeteredPlayback()
            },
                modifier = Modifier.testTag("metered-play-cancel")
            ) { meteredCancelLabel(estimateOnly) }
        },
        title = { Text(if (estimateOnly) "Przewidywane zużycie danych" else "Oglądać w sieci z limitem danych?") },
        text = {
            Column {
            Text(pending.first.displayTitle)
            if (!estimateOnly) Text(
                "Ta sieć może zużywać pakiet danych. Jeśli kanał ma kilka wersji, zaczniemy od najlżejszej, jaką udostępnia dostawca. Przed wersją Full HD lub 4K zapytamy jeszcze raz."
            )
            // Live titles get neither the size estimate nor the estimate toggle.
            if (pending.first.section != Section.LIVE) {
                estimate?.let { size ->
                    Text(
                        "Pełny plik: około ${dataSize(size)}. Zużycie podczas oglądania może się różnić przez buforowanie, przewijanie i zmianę jakości.",
                        Modifier.testTag("metered-estimate")
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Toggling this setting does not start a fetch for the current title, because
                    // the effect is keyed only on the URL. It only affects later dialogs.
                    Checkbox(model.settings.bool("mobileEstimate"), { model.settings.put("mobileEstimate", it) })
                    Text("Pokazuj oszacowanie przed filmami")
                }
            }
            // Hidden in estimate-only mode, where neither button would store the choice.
            if (!estimateOnly) Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(rememberChoice, { rememberChoice = it }, Modifier.testTag("metered-remember"))
                Text("Zapamiętaj zgodę na użycie tej sieci. Zmienisz ją w ustawieniach.")
            }
            }
        }
    )
}

@Composable
internal fun DataLimitDialog(model: TvModel) {
    // The dialog stays visible until the model clears dataLimitBlock through continue or cancel.
    val block = model.dataLimitBlock ?: return
    AlertDialog(
        onDismissRequest = { model.cancelOverDataLimit() },
        confirmButton = {
            TextButton(
                onClick = {
                model.continueOverDataLimit()
            },
                modifier = Modifier.focusOutline().testTag("data-limit-continue")
            ) { continueLabel() }
        },
        dismissButton = {
            TextButton(
                onClick = { model.cancelOverDataLimit() },
                modifier = Modifier.focusOutline().testTag("data-limit-cancel")
            ) { dataLimitCancelLabel(block) }
        },
        title = { dataLimitTitle() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("W tym miesiącu Jankes TV zużyła ${dataSize(block.used)} z ustawionych ${dataSize(block.limit)} transmisji komórkowej.")
                // A null request means no title is waiting, so the text reports that viewing was
                // paused, and the cancel button reads "Zatrzymaj".
                Text(block.request?.let { "${it.first.displayTitle} nie zostanie włączony bez Twojej zgody." } ?: "Oglądanie zostało wstrzymane.")
                Text("Limit zmienisz w Ustawienia › Sieć i dane › Transmisja komórkowa. Przez Wi-Fi limit nie obowiązuje.", style = MaterialTheme.typography.bodySmall)
            }
        }
    )
}

/** HEAD size of the pending title; a call started after the dialog is gone is cancelled at once. */
private fun estimateSize(pending: Pair<Entry, Source>, call: AtomicReference<Call?>, disposed: AtomicBoolean): Long? =
    PlaybackDataEstimate.bytes(pending.first) { started ->
        call.set(started)
        // This covers a call that starts after onDispose ran. Because both sides use
        // getAndSet(null), whichever runs second finds nothing left to cancel.
        if (disposed.get()) call.getAndSet(null)?.cancel()
    }

@Composable
private fun heavyVersionLighterLabel(model: TvModel, lighter: Entry) = Text("Włącz ${model.channelVersionLabel(lighter)}")

@Composable
private fun heavyVersionTitle() = Text("Wersja zużywa dużo danych")

@Composable
private fun confirmLabel() = Text("Oglądaj tę wersję")

@Composable
private fun cancelLabel() = Text("Anuluj")

/**
 * "Zezwalaj i oglądaj" appears only when confirming will actually store the allow policy.
 */
@Composable
private fun meteredConfirmLabel(estimateOnly: Boolean, rememberChoice: Boolean) =
    Text(if (estimateOnly || !rememberChoice) "Oglądaj" else "Zezwalaj i oglądaj")

@Composable
private fun meteredCancelLabel(estimateOnly: Boolean) = Text(if (estimateOnly) "Anuluj" else "Nie teraz")

@Composable
private fun continueLabel() = Text("Oglądaj mimo limitu")

/**
 * The wording follows the same null-request rule as the dialog body.
 */
@Composable
private fun dataLimitCancelLabel(block: TvModel.DataLimitBlock) = Text(if (block.request == null) "Zatrzymaj" else "Anuluj")

@Composable
private fun dataLimitTitle() = Text("Limit danych komórkowych")
