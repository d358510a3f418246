/*
 * Renders a settings section and an app-level notice for checking, downloading and installing app
 * updates, driven by the observable fields of an AppUpdates object (busy, downloading, ready,
 * available, release, bytes, message). UpdateSettings turns that state into one primary action
 * button whose label, test tag and click behaviour are chosen by the same order of checks. It also
 * tracks the install-unknown-apps permission locally. UpdateNotice shows a dialog while both
 * prompt and available are set, and its confirm button opens a full-screen panel that embeds
 * UpdateSettings. Every path that starts an external activity first calls returnFocus.leave and
 * calls returnFocus.cancel when the launch throws.
 */
package pl.calmeto.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/**
 * Defaults to null, so UpdateSettings uses the application's updates object unless a caller
 * provides one through this local.
 */
val LocalAppUpdates = staticCompositionLocalOf<AppUpdates?> { null }

@Composable
fun UpdateSettings(settings: AppSettings) {
    val context = LocalContext.current
    val updates = LocalAppUpdates.current ?: context.jankesApplication.updates
    var error by remember { mutableStateOf("") }
    // Read once on first composition; after that it changes only when permissionReturn runs.
    var allowed by remember { mutableStateOf(context.packageManager.canRequestPackageInstalls()) }
    val tv = LocalTvMode.current
    val actionFocus = remember { FocusRequester() }
    val openPage = remember { FocusRequester() }
    // Re-read the install permission when coming back from a system screen.
    val permissionReturn = remember(context) { { allowed = context.packageManager.canRequestPackageInstalls() } }
    // permissionReturn is handed to the focus-return helper, and leave is called with the focus
    // target before each external screen is opened.
    val returnFocus = rememberFocusReturn(permissionReturn)

    Column(
        Modifier.testTag("app-updates"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Aktualizacje Jankes TV", style = MaterialTheme.typography.titleLarge)
        Text("Zainstalowana wersja: ${updates.installedVersion}")
        Text(
            "Sprawdzamy raz dziennie przy otwarciu aplikacji lub po naciśnięciu przycisku. Aktualizacja zachowuje konto, historię i ustawienia.",
            style = MaterialTheme.typography.bodySmall
        )
        // The click handler checks busy itself because on TV the button stays enabled while busy
        // (enabled = tv || !busy), so a press during a check is ignored here rather than by the
        // button.
        Button(
            onClick = { if (!updates.busy) updates.check() },
            Modifier.settingsFocus("update-check").focusOutline().semantics { if (updates.busy) stateDescription = "Sprawdzanie w toku" }.testTag("update-check"),
            enabled = tv || !updates.busy
        ) {
            Text(if (updates.busy && !updates.downloading) "Sprawdzanie…" else "Sprawdź aktualizację")
        }
        Text(
            "Sprawdzanie i pobieranie działa przez Wi-Fi oraz transmisję komórkową.",
            style = MaterialTheme.typography.bodySmall
        )
        updates.release?.let { release ->
            Text("Wersja ${release.version} · ${dataSize(release.size)}")
            release.notes.forEach { note -> Text("• $note", style = MaterialTheme.typography.bodyMedium) }
        }
        if (updates.available) {
            // The tag and label checks follow the same order as the click handler below, so the
            // shown action matches what a press does. For example, ready=true with allowed=false
            // gives update-permission and opens the system permission screen.
            val tag = when {
                updates.downloading -> "update-cancel"
                updates.ready && allowed -> "update-install"
                updates.ready -> "update-permission"
                else -> "update-download"
            }
            // Unlike the tag, the label has a busy case. A busy state that is neither downloading
            // nor ready therefore shows the checking text while keeping the update-download tag.
            val label = when {
                updates.downloading -> "Anuluj pobieranie"
                updates.ready && allowed -> "Zainstaluj aktualizację"
                updates.ready -> "Zezwól na instalowanie aktualizacji"
                updates.busy -> "Sprawdzanie…"
                else -> "Pobierz aktualizację"
            }
            OutlinedButton(
                {
                    // downloading is tested before busy so that cancel stays reachable during a
                    // download. The enabled condition below includes downloading for the same
                    // reason.
                    when {
                        updates.downloading -> updates.cancel()
                        updates.busy -> Unit
                        updates.ready && allowed -> {
                            returnFocus.leave(actionFocus)
                            updates.install(context)
                        }
                        updates.ready -> {
                            returnFocus.leave(actionFocus)
                            // Some devices have no activity for this settings action, so
                            // startActivity can throw. In that case the pending focus return is
                            // cancelled and a hint to install the APK manually is shown.
                            runCatching {
                                context.startActivity(
                                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                                )
                            }.onFailure {
                                returnFocus.cancel()
                                error = "Ten telewizor nie udostępnia tego ekranu. Zainstaluj APK z menedżera plików."
                            }
                        }
                        else -> updates.download()
                    }
                },
                Modifier.focusRequester(actionFocus).focusOutline().testTag(tag),
                enabled = tv || !updates.busy || updates.downloading
            ) { Text(label) }
        }
        if (updates.downloading) {
            // If no release is known, the total shows as the size of 0 bytes.
            Text("Pobieranie: ${dataSize(updates.bytes)} / ${dataSize(updates.release?.size ?: 0L)}")
            LinearProgressIndicator(
                { if ((updates.release?.size ?: 0L) > 0L) updates.bytes.toFloat() / updates.release!!.size else 0f },
                Modifier.fillMaxWidth()
            )
            Text("Pozostaw aplikację otwartą do zakończenia pobierania.", style = MaterialTheme.typography.bodySmall)
        } else if (updates.busy) CircularProgressIndicator(Modifier.size(24.dp))
        if (updates.message.isNotBlank()) Text(updates.message, Modifier.testTag("update-status"))
        Text(
            "Instalację zatwierdzasz w Androidzie. Pakiet sprawdzamy przed instalacją: wersję, sumę kontrolną i zgodny podpis.",
            style = MaterialTheme.typography.bodySmall
        )
        OutlinedButton({
            returnFocus.leave(openPage)
            // Uses the same launch pattern as the permission screen. When no browser can handle
            // the intent, the focus return is cancelled and an error is shown.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/jankes-tv"))) }
                .onFailure {
                    returnFocus.cancel()
                    error = "Brak przeglądarki. Otwórz stronę pobierania na telefonie lub komputerze."
                }
        }, Modifier.focusRequester(openPage).focusOutline().testTag("update-page")) {
            Text("Pobierz przez HTTPS")
        }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    }
}

@Composable
fun UpdateNotice(settings: AppSettings) {
    val context = LocalContext.current
    val updates = context.jankesApplication.updates
    // Both dialog buttons and an outside dismissal call dismissPrompt. The confirm button also
    // sets showPanel, which opens the panel below.
    if (updates.prompt && updates.available) AlertDialog({ updates.dismissPrompt() },
        confirmButton = { CinemaButton({ updates.dismissPrompt(); updates.showPanel = true }, Modifier.focusOutline().testTag("daily-update-open")) { Text("Zobacz") } },
        dismissButton = { TextButton({ updates.dismissPrompt() }, Modifier.focusOutline()) { Text("Później") } },
        title = { Text("Jankes TV ma nową wersję") },
        text = { Text("Wersja ${updates.release!!.version} · ${dataSize(updates.release!!.size)}. Możesz pobrać przez Wi-Fi lub transmisję komórkową.") }
    )
    // The window's close callback and the PageBack action both only clear showPanel.
    if (updates.showPanel) DetailsWindow({ updates.showPanel = false }) {
        val focus = remember { FocusRequester() }
        // Keyed on Unit, so this runs once each time the panel enters composition.
        LaunchedEffect(Unit) {
            // Wait one frame so the panel is laid out before taking focus.
            withFrameNanos {}
            // Wrapped in runCatching because requestFocus throws if the requester is not yet
            // attached to a node.
            runCatching { focus.requestFocus() }
        }
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize().safeDrawingPadding().padding(20.dp)) {
                PageBack("Aktualizacja", { updates.showPanel = false })
                // weight(1f) gives the scrolling area the height left under the header. The focus
                // requester sits on a focus group, so the initial request targets the update
                // controls inside it.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).focusRequester(focus).focusGroup(),
                    horizontalAlignment = Alignment.Start
                ) { UpdateSettings(settings) }
            }
        }
    }
}
