/*
 * Provides the download confirmation button and the screen that lists saved downloads.
 * DownloadButton keeps its dialog choices in local state, writes the chosen location and Wi-Fi
 * flag to model.settings, then launches downloadEntry and shows whatever message its callback
 * reports. SavedMediaScreen polls Downloads.list() on the IO dispatcher every 1.5 s, and bumping
 * the refresh counter restarts that loop at once. The row state holders are passed to
 * SavedRowCardContent, which can change them. Deleting records the row's index and id so that,
 * once the reloaded list no longer holds the row, TV focus moves to a neighbouring row or to Back.
 */
package pl.calmeto.app

import android.app.DownloadManager
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable fun DownloadButton(
    model: TvModel, entry: Entry, modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // A non-blank result opens the result dialog. busy stays true from confirmation until
    // downloadEntry's callback runs.
    var result by remember { mutableStateOf("") }; var busy by remember { mutableStateOf(false) }; var confirm by remember { mutableStateOf(false) }
    // The state is keyed on the entry's id and title, so a different entry resets any edited
    // filename back to its title.
    var name by remember(entry.id, entry.displayTitle) { mutableStateOf(entry.displayTitle) }
    // Location and Wi-Fi are read from settings only on first composition, because the remember
    // calls have no keys.
    var location by remember { mutableStateOf(model.settings.string("downloadLocation", "app")) }
    var wifiOnly by remember { mutableStateOf(model.settings.bool("wifiOnly")) }
    val scope = rememberCoroutineScope(); val tv = LocalTvMode.current
    // In TV mode the button stays enabled while busy so it can keep focus. The click handler
    // ignores presses while busy instead.
    OutlinedButton({ if (!busy) confirm = true }, modifier.focusOutline().testTag("download-${entry.id}"), enabled = tv || !busy) { Text(if (busy) "Dodawanie…" else "Pobierz") }
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        confirmButton = { TextButton({
            // With no source the handler returns before saving anything, and the dialog stays
            // open. Settings are saved before launching, so the next dialog opens with the same
            // choices.
            val source = model.source ?: return@TextButton; confirm = false; busy = true
            model.settings.put("downloadLocation", location); model.settings.put("wifiOnly", wifiOnly)
            // The callback gets a nullable message: null is treated as success and shows the
            // default text, while any string is shown as given.
            scope.launch { downloadEntry(context, model, source, entry, wifiOnly, location, name) {
                result = it ?: "Dodano do kolejki pobierania."; busy = false
            } } }, Modifier.testTag("download-confirm"), enabled = name.isNotBlank()) { Text("Pobierz") } },
        dismissButton = { TextButton({ confirm = false }) { Text("Anuluj") } }, title = { Text("Pobierz") },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The displayed title is only the default/preview. The filename is always editable.
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth().testTag("download-filename"), singleLine = true, label = { Text("Nazwa pliku") })
            Text("Jakość: pełny plik udostępniony przez źródło. Pobieranie nie zmniejsza 4K do 720p.", style = MaterialTheme.typography.bodySmall)
            // This warning appears whenever Wi-Fi-only is off.
            if (!wifiOnly) Text("Zezwalasz także na transmisję komórkową. Materiał może zużyć wiele GB.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            Text("Gdzie zapisać?")
            Row(Modifier.fillMaxWidth().clickable { location = "app" }, verticalAlignment = Alignment.CenterVertically) {
                // Any stored value other than "downloads" shows as the in-app choice.
                RadioButton(location != "downloads", { location = "app" })
                Column { Text("W aplikacji"); Text("Offline w Jankes TV. Plik zniknie po odinstalowaniu aplikacji.", style = MaterialTheme.typography.bodySmall) }
            }
            // The public folder option exists only on API 29 (Q) and later. Below that, a stored
            // "downloads" value leaves neither radio selected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Row(
                Modifier.fillMaxWidth().clickable { location = "downloads" }.testTag("download-public-location"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(location == "downloads", { location = "downloads" })
                Column { Text("Folder Pobrane / JankesTV"); Text("Plik dostępny także w menedżerze plików.", style = MaterialTheme.typography.bodySmall) }
            }
            Row(Modifier.fillMaxWidth().clickable { wifiOnly = !wifiOnly }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(wifiOnly, { wifiOnly = it }); Text("Tylko przez Wi-Fi")
            }
        } },
    )
    if (result.isNotBlank()) AlertDialog(onDismissRequest = { result = "" }, confirmButton = { TextButton({ result = "" }) { Text("OK") } }, title = { Text("Pobieranie") }, text = { Text(result) })
}

/**
 * With recordings set, only a placeholder is listed, but the polling effect still runs.
 */
@Composable fun SavedMediaScreen(model: TvModel, recordings: Boolean = false) {
    val context = LocalContext.current; val downloads = remember { Downloads(context, model.vault) }
    // Each state object is kept alongside its delegate so it can be handed to SavedRowCardContent,
    // which can write to it.
    val rowsState = remember { mutableStateOf(emptyList<SavedDownload>()) }; var rows by rowsState
    val messageState = remember { mutableStateOf("") }; var message by messageState
    val refreshState = remember { mutableIntStateOf(0) }; var refresh by refreshState
    val deletingState = remember { mutableStateOf<SavedDownload?>(null) }; var deleting by deletingState
    val tv = LocalTvMode.current
    // Keyed on refresh: incrementing it cancels this loop and starts a new one, which reloads at
    // once instead of waiting up to 1500 ms. The loop runs until the screen leaves composition.
    LaunchedEffect(refresh) { while (true) { rows = withContext(Dispatchers.IO) { downloads.list() }
        delay(1500) } }
    // Filled by the row content and looked up here by download id. This code never removes
    // entries.
    val primaryFocus = remember { mutableMapOf<Long, FocusRequester>() }
    val backFocus = remember { FocusRequester() }
    val refocusState = remember { mutableStateOf<Int?>(null) }; var refocusIndex by refocusState
    val pendingDeleteState = remember { mutableStateOf<Long?>(null) }; var pendingDeleteId by pendingDeleteState
    // Runs on every reload and whenever refocusIndex changes, but does nothing until a delete has
    // set refocusIndex.
    LaunchedEffect(rows, refocusIndex) {
        val refocusAt = refocusIndex ?: return@LaunchedEffect
        // Until the reloaded list no longer holds the deleted row, keep the index and wait.
        if (pendingDeleteId?.let { id -> rows.any { it.id == id } } == true) return@LaunchedEffect
        if (tv) {
            // Wait one frame so the updated list is in place before moving focus.
            withFrameNanos {}
            // Example: deleting index 2 of 4 rows leaves 3, so index 2 is now the following row.
            // Deleting index 3 finds nothing at 3 and uses index 2. An empty list finds neither.
            val target = rows.getOrNull(refocusAt) ?: rows.getOrNull(refocusAt - 1)
            // Fall back to the Back button when no neighbouring row is left.
            val requester = target?.let { primaryFocus[it.id] } ?: backFocus
            // requestFocus can throw when the requester is not attached to any node, so a failure
            // is ignored.
            runCatching { requester.requestFocus() }
        }
        // Both values are cleared even outside TV mode, so the effect goes idle until the next
        // delete.
        refocusIndex = null; pendingDeleteId = null
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Box(Modifier.focusRequester(backFocus).focusGroup()) { PageBack(if (recordings) "Nagrania" else "Pobrane") { model.closeDownloads() } }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (recordings) item { Text("Nagrane użytkowe źródła IPTV pojawią się tutaj po wdrożeniu nahrywarki.", color = CinemaMuted) }
            else {
                if (rows.isEmpty()) item { Text("Brak pobierań.", color = CinemaMuted) }
                // Keying by id keeps each row's identity across polled reloads.
                items(rows, key = { it.id }) { item ->
                    Row(Modifier.fillMaxWidth().cinemaCard().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) { SavedRowCardContent(item, tv, model, downloads, primaryFocus, messageState, rowsState, refocusState, pendingDeleteState, refreshState, deletingState) }
                        // Paused rows get resume, and every other unfinished status gets pause.
                        if (item.status != DownloadManager.STATUS_SUCCESSFUL) MobileTextAction(if (item.status == DownloadManager.STATUS_PAUSED) "Wznów" else "Wstrzymaj",
                            modifier = Modifier.testTag("download-pause-resume-${item.id}")) {
                            if (item.status == DownloadManager.STATUS_PAUSED) downloads.resume(item) else downloads.pause(item)
                            refresh++
                        }
                    }
                }
            }
        }
    }
    if (message.isNotBlank()) AlertDialog({ message = "" }, confirmButton = { TextButton({ message = "" }) { Text("OK") } }, text = { Text(message) })
    deleting?.let { item -> AlertDialog(
        onDismissRequest = { deleting = null },
        confirmButton = { TextButton({
            // The index is taken before removal. If the row is already gone, -1 finds no neighbour
            // and focus falls back to Back. pendingDeleteId makes the effect wait for a list
            // without the row.
            val current = rows.indexOfFirst { it.id == item.id }; refocusIndex = current; pendingDeleteId = item.id
            // On failure the pending id is cleared, so the effect refocuses at once using the
            // current rows.
            runCatching { downloads.remove(item) }.onFailure { message = "Nie udało się usunąć pliku."; pendingDeleteId = null }
            // Incrementing refresh restarts polling, so the list reloads right away.
            deleting = null; refresh++
        }) { Text("Usuń") } },
        dismissButton = { TextButton({ deleting = null }) { Text("Anuluj") } },
        title = { Text("Chcesz usunąć plik?") }, text = { Text(item.entry.displayTitle) },
    ) }
}

/**
 * Wraps TextButton with the shared focus outline, which keeps these actions visible under TV
 * focus.
 */
@Composable private fun MobileTextAction(label: String, modifier: Modifier = Modifier, action: () -> Unit) =
    TextButton(action, modifier.focusOutline()) { Text(label) }
