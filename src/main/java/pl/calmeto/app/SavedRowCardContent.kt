package pl.calmeto.app

import android.app.DownloadManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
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
    message: MutableState<String?>,
    rows: MutableState<List<SavedDownload>>,
    refocusIndex: MutableState<Int?>,
    refresh: MutableIntState,
    deleting: MutableState<SavedDownload?>
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(download.entry.displayTitle, style = MaterialTheme.typography.titleMedium)
        // Storage label is picked only by whether the file path contains the public
        // Download/JankesTV folder; any other path counts as app storage.
        Text(
            if ("/Download/JankesTV/" in download.file) "Zapis: Pobrane / JankesTV"
            else "Zapis: pamięć aplikacji",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        val status = when (download.status) {
            DownloadManager.STATUS_SUCCESSFUL -> "Gotowe · offline"
            DownloadManager.STATUS_PAUSED -> "Oczekiwanie na sieć lub wznowienie przez system"
            DownloadManager.STATUS_PENDING -> "W kolejce"
            DownloadManager.STATUS_FAILED -> "Pobieranie nie powiodło się"
            else -> "Pobieranie"
        }
        // The reason line appears only for failed or paused downloads, and only failure uses the
        // error color.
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
        // Integer division truncates to whole megabytes; 1,572,864 of 10,485,760 bytes shows "1/10
        // MB". An unknown or zero total shows no size.
        val size = if (download.total > 0) {
            " · ${download.bytes / 1024 / 1024}/${download.total / 1024 / 1024} MB"
        } else {
            ""
        }
        Text("$status$size", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // A known positive total is required here, so the progress division never divides by zero.
        if (download.status == DownloadManager.STATUS_RUNNING && download.total > 0) {
            // Keyed on the download snapshot, so each new row value recreates the progress lambda.
            val progress = remember(download) {
                { download.bytes.toFloat() / download.total }
            }
            LinearProgressIndicator(progress = progress, Modifier.fillMaxWidth())
        }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // On TV the primary button is always present; elsewhere it appears only for finished
            // or failed downloads.
            if (download.status == DownloadManager.STATUS_SUCCESSFUL ||
                download.status == DownloadManager.STATUS_FAILED ||
                tv
            ) {
                // The done and failed flags are remember keys, so a status change rebuilds the
                // click handler.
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
                            downloads = downloads,
                            refresh = refresh
                        )
                    },
                    Modifier
                        .focusRequester(
                            primaryFocus.getOrPut(download.id) {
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
