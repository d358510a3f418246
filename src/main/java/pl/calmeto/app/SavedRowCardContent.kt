/*
 * Renders one saved-download card with its title, save location, status, optional reason and size,
 * a progress bar while running, and a row of actions. All state lives in holders that the caller
 * passes in, so the click objects change the caller's message, row index, pending id and refresh
 * counter rather than local state. The primary button's click plays, removes or refreshes
 * depending on status. The delete button only records its download in deleting. Focus requesters
 * are cached per download id in primaryFocus, so a row keeps the same requester across
 * recompositions.
 */
package pl.calmeto.app

import android.app.DownloadManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.SavedRowCardContent(
    download: SavedDownload,
    tv: Boolean,
    model: TvModel,
    downloads: Downloads,
    primaryFocus: MutableMap<Long, FocusRequester>,
    message: MutableState<String>,
    rows: MutableState<List<SavedDownload>>,
    refocusIndex: MutableState<Int?>,
    pendingDelete: MutableState<Long?>,
    refresh: MutableIntState,
    deleting: MutableState<SavedDownload?>
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(download.entry.displayTitle, style = MaterialTheme.typography.titleMedium)
        // The location is a plain, case-sensitive substring test on the file path: any path
        // containing the public folder segment is labelled as Downloads, and every other path as
        // app storage.
        Text(
            if ("/Download/JankesTV/" in download.file) "Zapis: Pobrane / JankesTV"
            else "Zapis: pamięć aplikacji",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Statuses not listed here, such as STATUS_RUNNING, fall through to the generic
        // downloading label.
        val status = when (download.status) {
            DownloadManager.STATUS_SUCCESSFUL -> "Gotowe · offline"
            DownloadManager.STATUS_PAUSED -> "Oczekiwanie na sieć lub wznowienie przez system"
            DownloadManager.STATUS_PENDING -> "W kolejce"
            DownloadManager.STATUS_FAILED -> "Pobieranie nie powiodło się"
            else -> "Pobieranie"
        }
        // A reason line appears only for failed or paused rows, and it is drawn in the error color
        // only for failures.
        if (download.status == DownloadManager.STATUS_FAILED || download.status == DownloadManager.STATUS_PAUSED) {
            Text(
                downloadReason(download.status, download.reason),
                color = if (download.status == DownloadManager.STATUS_FAILED) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
            )
        }
        // Both counts are divided by 1024 twice to show megabytes. A non-positive total means the
        // size is unknown, and the suffix is then empty, so only the status text is shown.
        val size = if (download.total > 0) {
            " · ${download.bytes / 1024 / 1024}/${download.total / 1024 / 1024} MB"
        } else {
            ""
        }
        Text("$status$size", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Requiring total > 0 keeps the fraction below from dividing by zero.
        if (download.status == DownloadManager.STATUS_RUNNING && download.total > 0) {
            // The lambda is keyed on the download, so a new SavedDownload with fresh byte counts
            // yields a new lambda. For example, 3 of 12 units reads as 0.25.
            val progress = remember(download) {
                { download.bytes.toFloat() / download.total }
            }
            LinearProgressIndicator(progress = progress, Modifier.fillMaxWidth())
        }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Finished and failed rows get the primary button. On TV it is shown for every status,
            // with the refresh label for in-progress rows.
            if (download.status == DownloadManager.STATUS_SUCCESSFUL ||
                download.status == DownloadManager.STATUS_FAILED ||
                tv
            ) {
                // The click object is rebuilt only when one of these keys changes. The done and
                // failed flags are keys, so a status change swaps its behaviour.
                OutlinedButton(
                    remember(
                        model,
                        download,
                        download.status == DownloadManager.STATUS_SUCCESSFUL,
                        download.status == DownloadManager.STATUS_FAILED,
                        this@FlowRow,
                        downloads
                    ) {
                        PrimaryActionClick(
                            model = model,
                            done = download.status ==
                                DownloadManager.STATUS_SUCCESSFUL,
                            download = download,
                            failed = download.status ==
                                DownloadManager.STATUS_FAILED,
                            scope = this@FlowRow,
                            message = message,
                            rows = rows,
                            refocusIndex = refocusIndex,
                            pendingDelete = pendingDelete,
                            downloads = downloads,
                            refresh = refresh
                        )
                    },
                    Modifier
                        .focusRequester(
                            primaryFocus.getOrPut(download.id) {
                                // getOrPut creates a requester on first sight of an id and reuses
                                // it afterwards, which lets the caller focus a row by its id.
                                FocusRequester()
                            }
                        )
                        .focusOutline()
                        .testTag("download-primary-${download.id}")
                ) {
                    PrimaryButtonLabel(
                        done = download.status ==
                            DownloadManager.STATUS_SUCCESSFUL,
                        failed = download.status ==
                            DownloadManager.STATUS_FAILED
                    )
                }
            }
            // The delete button is present for every status.
            TextButton(
                remember(download) { DeleteActionClick(download, deleting) },
                Modifier.focusOutline().testTag(
                    "download-delete-${download.id}"
                )
            ) {
                DeleteButtonLabel(download)
            }
        }
    }
}

// DownloadManager's reason as text: PAUSED_* for a paused download, ERROR_* or the HTTP code for a
// failed one.
internal fun downloadReason(status: Int, reason: Int): String =
    if (status == DownloadManager.STATUS_PAUSED) when (reason) {
        // For a paused download, reason holds a PAUSED_* code, and unlisted codes get the generic
        // paused text.
        DownloadManager.PAUSED_WAITING_TO_RETRY -> "Problem z siecią, ponowna próba za chwilę"
        DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "Czeka na połączenie z siecią"
        DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "Czeka na Wi-Fi"
        else -> "Wstrzymane"
    } else when (reason) {
        // Every status other than paused lands here. A failure reason is either an ERROR_*
        // constant or the raw HTTP status, so 404 yields the server-error text with 404 in it.
        // Unlisted values fall to the unknown-error text.
        DownloadManager.ERROR_INSUFFICIENT_SPACE -> "Za mało miejsca w pamięci"
        DownloadManager.ERROR_DEVICE_NOT_FOUND -> "Nie znaleziono pamięci do zapisu"
        DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "Plik o tej nazwie już istnieje"
        DownloadManager.ERROR_FILE_ERROR -> "Błąd zapisu pliku"
        DownloadManager.ERROR_CANNOT_RESUME -> "Nie można wznowić pobierania"
        DownloadManager.ERROR_HTTP_DATA_ERROR -> "Błąd przesyłania danych"
        DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "Zbyt wiele przekierowań"
        DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "Nieobsługiwana odpowiedź serwera"
        in 400..599 -> "Serwer odpowiedział błędem $reason"
        else -> "Nieznany błąd"
    }

/**
 * A finished download plays from its file, a failed one leaves the list (focus goes to the row in
 * its place), any other only refreshes the list.
 */
internal class PrimaryActionClick(
    private val model: TvModel,
    private val done: Boolean,
    private val download: SavedDownload,
    private val failed: Boolean,
    scope: FlowRowScope,
    private val message: MutableState<String>,
    private val rows: MutableState<List<SavedDownload>>,
    private val refocusIndex: MutableState<Int?>,
    private val pendingDelete: MutableState<Long?>,
    private val downloads: Downloads,
    private val refresh: MutableIntState,
) : () -> Unit {
    /**
     * done is checked before failed, and any status that is neither only bumps refresh.
     */
    override fun invoke() {
        when {
            // The entry is copied with its url replaced by the local file path, so playback reads
            // the saved file.
            done -> model.play(download.entry.copy(url = download.file))
            failed -> {
                // The row's position is saved before removal, so after the list shrinks that index
                // points at the row that moved into its place. It is -1 if the id is not in rows.
                // pendingDelete marks the id while removal runs.
                refocusIndex.value = rows.value.indexOfFirst { it.id == download.id }; pendingDelete.value = download.id
                // If removal throws, the error message is shown and the pending id is cleared. The
                // refresh below still runs in both cases.
                runCatching { downloads.remove(download) }.onFailure { message.value = "Nie udało się usunąć pliku."; pendingDelete.value = null }
                // Incrementing the counter notifies any code reading refresh.
                refresh.intValue += 1
            }
            else -> refresh.intValue += 1
        }
    }
}

@Composable
internal fun PrimaryButtonLabel(done: Boolean, failed: Boolean) {
    // The label order matches invoke: play when done, remove when failed, otherwise refresh.
    Text(if (done) "Odtwórz" else if (failed) "Usuń z listy" else "Odśwież")
}

/**
 * Asks before deleting: the row's download goes to the confirmation.
 */
internal class DeleteActionClick(
    private val download: SavedDownload,
    private val deleting: MutableState<SavedDownload?>,
) : () -> Unit {
    override fun invoke() {
        // Nothing is removed here; the row's download is only stored in deleting.
        deleting.value = download
    }
}

@Composable
internal fun DeleteButtonLabel(download: SavedDownload) {
    // Finished or failed rows read as delete, while any other status reads as cancelling the
    // download.
    Text(if (download.status == DownloadManager.STATUS_SUCCESSFUL || download.status == DownloadManager.STATUS_FAILED) "Usuń" else "Anuluj pobieranie")
}
