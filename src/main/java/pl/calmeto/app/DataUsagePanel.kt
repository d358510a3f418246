/*
 * Shows the app's network data usage in Compose, as a full statistics panel and as a compact
 * header card for the current month's mobile data. `dataSize` turns byte counts into the
 * decimal-unit text both of them display. The panel reads `DataUsage` on the IO dispatcher
 * whenever a refresh counter changes, keeps the outcome as a nullable `Result`, and resets the
 * counter's baseline only after a confirmation dialog. The header asks the model to refresh once
 * and draws nothing until `model.monthUsage` is non-null, then compares mobile usage with the
 * limit from `MobileDataLimit`.
 */
package pl.calmeto.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DataUsage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Uses decimal thresholds, not powers of 1024: 999 gives "999 B", 1_500_000 gives "1.5 MB" and
 * 1_000_000_000 gives "1.00 GB". The default locale sets the decimal separator, so a Polish locale
 * prints "1,5 MB". Negative values fall through to the byte branch.
 */
fun dataSize(bytes: Long): String = when {
    bytes >= 1_000_000_000L -> String.format(Locale.getDefault(), "%.2f GB", bytes / 1_000_000_000.0)
    bytes >= 1_000_000L -> String.format(Locale.getDefault(), "%.1f MB", bytes / 1_000_000.0)
    bytes >= 1_000L -> String.format(Locale.getDefault(), "%.1f kB", bytes / 1_000.0)
    else -> "$bytes B"
}

@Composable
fun DataUsagePanel(model: TvModel? = null) {
    val context = LocalContext.current
    val usage = remember { DataUsage(context) }
    val scope = rememberCoroutineScope()
    // This counter serves only as the LaunchedEffect key, so incrementing it restarts the read.
    var refresh by remember { mutableIntStateOf(0) }
    var reset by remember { mutableStateOf(false) }
    // Three states: null while loading, success with the statistics, or failure when `read` threw.
    var report by remember { mutableStateOf<Result<AppDataUsage>?>(null) }
    // Runs on first composition and again on each refresh change. A change of key cancels a read
    // that is still running.
    LaunchedEffect(refresh) {
        // Clearing the report first shows the loading text and makes both buttons ignore presses
        // until the new read finishes.
        report = null
        // runCatching turns any exception from `read` into a failure, so the panel shows the
        // fallback message instead of crashing.
        report = withContext(Dispatchers.IO) { runCatching { usage.read() } }
        // The model is optional; when present, its month totals are refreshed after each
        // cumulative read so the month line follows the same refresh.
        model?.refreshDataUsage()
    }
    CinemaRowCard(Modifier.fillMaxWidth().testTag("data-usage-panel")) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Zużycie internetu przez Jankes TV", style = MaterialTheme.typography.titleMedium)
            // onSuccess returns the same Result, which lets onFailure chain after it. When the
            // report is null, both are skipped.
            report?.onSuccess { stats ->
                Text("Wi-Fi: ${dataSize(stats.wifi)}", modifier = Modifier.testTag("data-usage-wifi"))
                Text("Transmisja komórkowa: ${dataSize(stats.mobile)}", modifier = Modifier.testTag("data-usage-mobile"))
                model?.monthUsage?.let { month ->
                    Text(
                        "W tym miesiącu: Wi-Fi ${dataSize(month.wifi)} · komórkowe ${dataSize(month.mobile)}",
                        modifier = Modifier.testTag("data-usage-month"),
                    )
                }
                Text("Od ${dateTime(stats.since / 1000)}", style = MaterialTheme.typography.bodySmall)
            }?.onFailure {
                Text("To urządzenie nie udostępniło statystyk aplikacji.")
            }
            if (report == null) Text("Odczytywanie statystyk…")
            Text(
                "Dane systemu Android, z możliwym opóźnieniem. Liczniki dotyczą tej instalacji aplikacji i nie są rozliczeniem operatora.",
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Presses are ignored while a read is in flight, which keeps refreshes from
                // stacking on a pending one.
                TextButton(
                    onClick = { if (report != null) refresh++ },
                    modifier = Modifier.focusOutline().testTag("data-usage-refresh"),
                ) { Text("Odśwież") }
                // The reset dialog can open only after a successful read, since there is nothing
                // to reset when statistics are unavailable.
                TextButton(
                    onClick = { if (report?.isSuccess == true) reset = true },
                    modifier = Modifier.focusOutline().testTag("data-usage-reset"),
                ) { Text("Wyzeruj") }
            }
        }
    }
    // Every path out of the dialog, whether confirm, cancel or dismiss, sets `reset` back to
    // false.
    if (reset) {
        AlertDialog(
            onDismissRequest = { reset = false },
            title = { Text("Wyzerować licznik?") },
            text = { Text("W aplikacji zmienimy wyłącznie punkt początku pomiaru. System Android nie zna tego miernika ani jego resetu.") },
            confirmButton = {
                TextButton(onClick = {
                    reset = false
                    scope.launch {
                        // The reset's Result is discarded, so a failed reset still leads to a
                        // re-read that shows whatever the counters now hold. The coroutine belongs
                        // to the composition's scope and is cancelled if the panel leaves
                        // composition.
                        withContext(Dispatchers.IO) { runCatching { usage.reset() } }
                        // withContext has returned to the caller's dispatcher by this point, so
                        // the counter changes off the IO thread and restarts the LaunchedEffect
                        // above.
                        refresh++
                    }
                }) { Text("Wyzeruj") }
            },
            dismissButton = { TextButton(onClick = { reset = false }) { Text("Anuluj") } },
        )
    }
}

/**
 * Compact mobile-data usage for the current month in the page header.
 */
@Composable
fun DataUsageHeader(model: TvModel, modifier: Modifier = Modifier) {
    // The Unit key makes the refresh run once each time the header enters composition.
    LaunchedEffect(Unit) { model.refreshDataUsage() }
    val usage = model.monthUsage ?: return
    val limit = MobileDataLimit.bytes(model.settings)
    val fraction = MobileDataLimit.fraction(usage.mobile, limit)
    // A limit of zero or below means no limit, so the alarm cannot trigger. Otherwise it fires
    // once the fraction reaches 0.9.
    val alarm = limit > 0L && fraction >= 0.9f
    // The month name comes from the device's current date, in the Polish standalone form.
    val month = LocalDate.now()
        .month
        .getDisplayName(TextStyle.FULL_STANDALONE, Locale.forLanguageTag("pl"))
    OutlinedCard(
        modifier = modifier.testTag("data-usage-header"),
        shape = CinemaSquare,
        colors = CardDefaults.outlinedCardColors(
            containerColor = CinemaCard,
            contentColor = CinemaText,
        ),
        border = BorderStroke(1.dp, if (alarm) MaterialTheme.colorScheme.error.copy(alpha = 0.6f) else CinemaHairline),
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                Icons.Default.DataUsage,
                null,
                Modifier.size(22.dp),
                tint = if (alarm) MaterialTheme.colorScheme.error else FrogAccent,
            )
            Column(
                Modifier.widthIn(min = 200.dp, max = 360.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The Polish month name starts lowercase, so its first character is uppercased
                // with the root locale.
                Text(
                    "Internet komórkowy · ${month.replaceFirstChar { it.uppercase(Locale.ROOT) }}",
                    color = CinemaMuted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                )
                // With a limit the text reads "used z limit"; without one it shows usage followed
                // by "bez limitu".
                Text(
                    if (limit > 0) "${dataSize(usage.mobile)} z ${dataSize(limit)}" else "${dataSize(usage.mobile)} · bez limitu",
                    modifier = Modifier.testTag("data-usage-header-mobile"),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                    maxLines = 1,
                )
                // The progress bar appears only when a positive limit gives the fraction meaning.
                if (limit > 0) {
                    // The empty drawStopIndicator lambda suppresses the dot that Material 3 draws
                    // at the end of the track.
                    LinearProgressIndicator(
                        progress = { fraction },
                        modifier = Modifier.fillMaxWidth().height(4.dp),
                        color = if (alarm) MaterialTheme.colorScheme.error else FrogAccent,
                        trackColor = CinemaHairline,
                        drawStopIndicator = {},
                    )
                }
                Text(
                    "Wi-Fi: ${dataSize(usage.wifi)}",
                    color = CinemaMuted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
