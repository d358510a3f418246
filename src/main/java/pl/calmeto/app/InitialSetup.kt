/*
 * A three-step first-run wizard that saves the user's choices through AppSettings. Every way out
 * of it goes through finish(), which records SETUP_VERSION and then calls done: system Back on the
 * first step, Skip, and Next on the last step. The current step is kept in saveable state, and a
 * when over values 0 to 2 picks what the screen shows. A change of step resets the shared scroll
 * position and gives the Next button a new FocusRequester. BackgroundPlaybackSettings builds its
 * list of modes from the device's picture-in-picture support and describes whichever mode is
 * currently stored.
 */
package pl.calmeto.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * This is the value written under setupVersion whenever the wizard ends, whatever route the user
 * took.
 */
const val SETUP_VERSION = 1

@Composable
fun InitialSetup(settings: AppSettings, done: () -> Unit) {
    // Saveable state keeps the step through activity recreation. It stays within 0 to 2 because
    // Next only increments below 2, and both back paths only decrement above 0.
    var step by rememberSaveable { mutableIntStateOf(0) }
    // The requester is keyed on step, so each step hands a fresh one to the Next button through
    // initialTvFocus.
    val first = remember(step) { FocusRequester() }
    val scroll = rememberScrollState()
    // All steps share one scroll state, so without this reset a step could open already scrolled
    // partway down.
    LaunchedEffect(step) { scroll.scrollTo(0) }
    // Marks the setup as completed and leaves it.
    fun finish() {
        // The version is stored before done() runs, so it is written before control returns to the
        // caller.
        settings.put("setupVersion", SETUP_VERSION)
        done()
    }
    // Back moves to the previous step; on the first step it completes the setup.
    BackHandler {
        if (step > 0) step-- else finish()
    }
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(20.dp)
            .testTag("initial-setup"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Dopasuj Jankes TV", style = MaterialTheme.typography.headlineSmall)
        // The total is fixed at 3, so internal step 2 is shown as "3 z 3".
        Text(
            "Krok ${step + 1} z 3 · ustawienia możesz później zmienić",
            style = MaterialTheme.typography.labelLarge,
        )
        // weight(1f) gives the scrollable content only the height left over, which keeps the
        // button row below it on screen.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (step) {
                0 -> {
                    Text("Internet i pobieranie", style = MaterialTheme.typography.titleLarge)
                    Text("Materiały 4K mogą zużywać dużo danych. Wybierz zasady dla tego urządzenia.")
                    // The stored value is one of ask, wifiOnly or allow under
                    // mobilePlaybackPolicy, with ask passed as the default. This wifiOnly is a
                    // policy value, separate from the wifiOnly key used just below.
                    SettingChoice("Oglądanie przez internet z limitem danych", "mobilePlaybackPolicy", listOf("ask" to "Pytaj przed oglądaniem", "wifiOnly" to "Tylko Wi-Fi", "allow" to "Zezwalaj"), "ask", settings)
                    SettingToggle("Pobieraj tylko przez Wi-Fi", "wifiOnly", settings, false)
                    Text("Jakość zależy od materiału udostępnionego przez źródło. Jeśli są różne wersje, wybierzesz je przed oglądaniem. Aplikacja nie zmniejsza plików 4K.", style = MaterialTheme.typography.bodySmall)
                    Text("Aktualizacje aplikacji można sprawdzać i pobierać przez Wi-Fi oraz transmisję komórkową, niezależnie od tych zasad.", style = MaterialTheme.typography.bodySmall)
                }
                1 -> BackgroundPlaybackSettings(settings)
                2 -> SetupAccess(settings)
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Skip ends the wizard from any step and records completion exactly as finishing
            // normally does.
            TextButton(
                onClick = ::finish,
                Modifier
                    .focusOutline()
                    .testTag("setup-skip"),
                contentPadding = PaddingValues(8.dp),
            ) { Text("Pomiń") }
            Spacer(Modifier.weight(1f))
            // This button is disabled on the first step, whereas system Back on that step finishes
            // the wizard.
            OutlinedButton(
                onClick = { step -= 1 },
                Modifier
                    .focusOutline()
                    .testTag("setup-back"),
                enabled = step > 0,
                contentPadding = PaddingValues(8.dp),
            ) { Text("Wstecz") }
            // Next advances step 0 to 1 and 1 to 2. On step 2 its label changes and it calls
            // finish() instead.
            Button(
                onClick = { if (step < 2) step += 1 else finish() },
                Modifier
                    .initialTvFocus(first)
                    .focusOutline()
                    .testTag("setup-next"),
            ) { Text(if (step < 2) "Dalej" else "Gotowe") }
        }
    }
}

@Composable
fun BackgroundPlaybackSettings(settings: AppSettings) {
    // Picture-in-picture is offered only where the device supports it.
    val pipAvailable = LocalContext.current.packageManager.hasSystemFeature(
        android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE,
    )
    // The list is rebuilt only when pipAvailable changes. Without support it is stop then audio;
    // with support, pip sits between them.
    val modes = remember(pipAvailable) {
        listOf("stop" to "Zatrzymaj odtwarzanie") +
            (if (pipAvailable) listOf("pip" to "Małe okno · obraz w obrazie") else emptyList()) +
            listOf("audio" to "Odtwarzaj w tle")
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Po opuszczeniu aplikacji", style = MaterialTheme.typography.titleLarge)
        SettingChoice("Odtwarzanie poza aplikacją", "backgroundPlayback", modes, "stop", settings)
        // The stored value is read with the same default, stop. Any value not matched here,
        // including pip on a device without support, falls through to the stop description.
        Text(
            when (settings.string("backgroundPlayback", "stop")) {
                "pip" -> "Po przejściu na ekran główny film zostanie w małym oknie, jeśli urządzenie udostępnia tę funkcję i ma włączoną zgodę. Bez dostępu odtwarzanie zostanie zatrzymane."
                "audio" -> "Dźwięk będzie odtwarzany po zminimalizowaniu lub zablokowaniu ekranu. Powiadomienie multimedialne pozwoli wstrzymać i zakończyć odtwarzanie. Transmisja nadal zużywa dane i zajmuje połączenie konta."
                else -> "Po zminimalizowaniu odtwarzanie i pobieranie bufora zostaną zatrzymane. Wznów przyciskiem odtwarzania po powrocie."
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        Text("Odtwarzanie w tle i małe okno nadal respektują wybrane zasady Wi-Fi oraz transmisji. Przycisk Wstecz w odtwarzaczu zamyka oglądanie.", style = MaterialTheme.typography.bodySmall)
    }
}

// Last step: privacy and the permissions the app may ask for.
@Composable
fun SetupAccess(settings: AppSettings) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HistoryItem1(settings)
        PermissionSettings()
    }
}
