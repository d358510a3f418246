/*
 * Builds a Compose screen that shows the app's current permission states, explains what each one
 * affects and opens the matching system screen or runtime prompt. Each live check is cached with
 * remember keyed on the revision counter. Incrementing the counter, either from the permission
 * launcher's result or through the callback handed to rememberFocusReturn, makes every keyed check
 * run again on the next composition. Each settings button goes through the local open helper,
 * which first registers a focus target with systemReturn and then starts the intent. Below the
 * summaries, every permission read from the installed package is listed with a description and a
 * status.
 */
package pl.calmeto.app

import android.Manifest
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun PermissionSettings() {
    val context = LocalContext.current
    // Bumped when returning from a system screen so the remembered states are read again.
    val revision = remember { mutableIntStateOf(0) }
    // Holds the failure message set by open; the text at the bottom stays hidden until a launch
    // has failed.
    val error = remember { mutableStateOf("") }
    // Seven requesters, indexed 0 to 6, each bound to exactly one button below; open and the ask
    // button pass these indices to systemReturn.leave.
    val focus = remember { List(7) { FocusRequester() } }
    // Remembered so the same lambda instance is given to rememberFocusReturn on every
    // recomposition instead of a new one each time.
    val resumeRevision = remember { { revision.intValue += 1 } }
    val systemReturn = rememberFocusReturn(resumeRevision)
    val notifications = remember(revision.intValue) {
        // The !! throws if the service lookup returns null; the result is cached until revision
        // changes.
        context.getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled()
    }
    // Cached like the notification state and also used for the exact-alarm row status in the list
    // below.
    val exact = remember(revision.intValue) { ReminderScheduler(context).hasExactAccess() }
    // Whatever the user answers in the system dialog, the callback bumps revision, so the
    // notification state is read again.
    val requestNotifications = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { resumeRevision() }
    val declared = remember(revision.intValue) {
        // Builds a list of permission name to granted flag pairs from the installed package. The
        // flags array is matched to the names by index.
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .let { info ->
                (info.requestedPermissions ?: emptyArray()).mapIndexed { index, name ->
                    val flags = info.requestedPermissionsFlags?.getOrNull(index) ?: 0
                    // A missing flags array or a missing entry counts as 0, so that permission
                    // shows as not granted. For example, three names with a null flags array give
                    // three false values.
                    name to ((flags and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0)
                }
            }
    }
    // Calls leave before starting the activity, so the return target is registered before the app
    // loses the foreground.
    fun open(index: Int, intent: Intent) {
        systemReturn.leave(focus[index])
        // runCatching absorbs any exception from startActivity, such as no activity handling the
        // action on this device. The leave registration is then cancelled and a message is shown
        // instead of crashing.
        runCatching { context.startActivity(intent) }
            .onFailure {
                systemReturn.cancel()
                error.value = "To urządzenie nie udostępnia tego ekranu ustawień."
            }
    }
    Column(
        Modifier.testTag("permissions-panel"),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("Ty decydujesz o dostępie", style = MaterialTheme.typography.titleLarge)
        Text(
            "Każdą dodatkową zgodę możesz włączyć teraz lub później. Odmowa nie blokuje oglądania. Import listy i zapis materiału proszą o dostęp do wybranego pliku lub folderu."
        )
        Text("Powiadomienia: ${if (notifications) "włączone" else "wyłączone"}")
        Text(
            if (notifications) {
                "Przypomnienia mogą wyświetlać powiadomienia."
            } else {
                "Bez tej zgody nie pojawi się powiadomienie o odcinku ani audycji. Nowe przypomnienie nie zostanie zapisane."
            },
            modifier = Modifier.testTag("permission-notifications-impact"),
            style = MaterialTheme.typography.bodySmall
        )
        // The POST_NOTIFICATIONS runtime request exists only from API 33, and the button is
        // offered only while notifications are off.
        if (Build.VERSION.SDK_INT >= 33 && !notifications) {
            // focus[1] is passed as well because this button leaves the composition once
            // notifications turn on, while the settings button below always stays.
            OutlinedButton(
                onClick = {
                    systemReturn.leave(focus[0], focus[1])
                    requestNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                },
                modifier = Modifier
                    .focusRequester(focus[0])
                    .focusOutline()
                    .testTag("permission-ask-notifications")
            ) { Text("Zapytaj o powiadomienia") }
        }
        // Opens the per-app notification page on any API level, so it also covers devices where
        // the runtime request above is hidden.
        OutlinedButton(
            onClick = {
                open(
                    1,
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                        Settings.EXTRA_APP_PACKAGE,
                        context.packageName
                    )
                )
            },
            modifier = Modifier
                .focusRequester(focus[1])
                .focusOutline()
                .testTag("permission-open-notifications")
        ) {
            Text("Otwórz ustawienia powiadomień")
        }
        Text("Dokładne alarmy przypomnień: ${if (exact) "dozwolone" else "wyłączone"}")
        Text(
            if (exact) {
                "Można zapisywać przypomnienia na konkretną godzinę, także codzienne."
            } else {
                "Bez tej zgody nie zapiszesz jednorazowego ani codziennego przypomnienia na wybraną godzinę."
            },
            modifier = Modifier.testTag("permission-alarms-impact"),
            style = MaterialTheme.typography.bodySmall
        )
        // The exact-alarm request screen action exists only from API 31, so older devices get the
        // status text without a button.
        if (Build.VERSION.SDK_INT >= 31) {
            OutlinedButton(
                onClick = {
                    open(
                        2,
                        Intent(
                            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:${context.packageName}")
                        )
                    )
                },
                modifier = Modifier
                    .focusRequester(focus[2])
                    .focusOutline()
                    .testTag("permission-open-alarms")
            ) {
                Text("Zezwól na dokładne alarmy")
            }
        }
        Text(
            "Pliki: listy wybrane przez Ciebie, pobrane materiały aplikacji i folder Pobrane / JankesTV. Aplikacja nie prosi o dostęp do wszystkich plików urządzenia."
        )
        Text(
            "Dostęp do wybranego miejsca zapisu udzielasz przy jego wskazaniu. Odmowa lub anulowanie wyboru uniemożliwia zapis w tym miejscu; oglądanie nadal działa.",
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            "Głos: wyszukiwanie uruchamiasz przyciskiem mikrofonu. Nagranie obsługuje systemowa usługa rozpoznawania mowy i jej zgody."
        )
        Text(
            "Bez mikrofonu udostępnionego usłudze systemowej dyktowanie może nie działać. Nadal można wpisać nazwę klawiaturą. Na TV dyktowanie obsługuje klawiatura telewizora.",
            style = MaterialTheme.typography.bodySmall
        )
        OutlinedButton(
            onClick = { open(3, Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) },
            modifier = Modifier
                .focusRequester(focus[3])
                .focusOutline()
                .testTag("permission-open-keyboard")
        ) {
            Text("Wybierz lub skonfiguruj klawiaturę")
        }
        // True only when the device has the picture-in-picture feature and the app op mode is
        // MODE_ALLOWED. Any other mode, including ignored or default, counts as off.
        // checkOpNoThrow returns a mode rather than throwing.
        val pip = remember(revision.intValue) {
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) &&
                context.getSystemService(AppOpsManager::class.java)!!
                    .checkOpNoThrow(
                        AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                        android.os.Process.myUid(),
                        context.packageName
                    ) == AppOpsManager.MODE_ALLOWED
        }
        Text("Obraz w obrazie: ${if (pip) "dozwolony" else "wyłączony lub niedostępny"}")
        Text(
            if (pip) {
                "Dostępne jest małe okno odtwarzacza poza aplikacją."
            } else {
                "Małe okno odtwarzacza poza aplikacją nie będzie dostępne. Oglądanie w aplikacji nadal działa."
            },
            style = MaterialTheme.typography.bodySmall
        )
        // The button depends only on the feature, so it appears even when the op is denied, which
        // lets the user turn the op on.
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            // The action is a literal string rather than a Settings constant. If no activity
            // handles it, open shows the error text.
            OutlinedButton(
                onClick = {
                    open(
                        4,
                        Intent(
                            "android.settings.PICTURE_IN_PICTURE_SETTINGS",
                            Uri.parse("package:${context.packageName}")
                        )
                    )
                },
                modifier = Modifier
                    .focusRequester(focus[4])
                    .focusOutline()
                    .testTag("permission-open-pip")
            ) {
                Text("Zezwól na obraz w obrazie")
            }
        }
        // Not remembered, so it is recomputed on every recomposition. isBackgroundRestricted
        // exists from API 28, and the short-circuit skips the call on older devices.
        val restricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            context.getSystemService(ActivityManager::class.java)!!.isBackgroundRestricted
        Text(
            "Praca w tle: ${if (restricted) "ograniczona przez Androida" else "bez ograniczenia wykrytego przez Androida"}"
        )
        Text(
            "Ograniczenia pracy w tle i oszczędzanie baterii mogą przerywać odtwarzanie, pobieranie lub nagrywanie i opóźniać przypomnienia. Tryb odtwarzania poza aplikacją wybierzesz w Ustawienia → Odtwarzanie. Nie trzeba wyłączać oszczędzania baterii, aby oglądać w aplikacji.",
            style = MaterialTheme.typography.bodySmall
        )
        // Cached per revision, so returning from the unknown-sources screen refreshes the text and
        // the row status.
        val install = remember(revision.intValue) {
            context.packageManager.canRequestPackageInstalls()
        }
        Text("Instalowanie aktualizacji: ${if (install) "dozwolone" else "wyłączone"}")
        Text(
            "Bez tej zgody można oglądać, sprawdzać nowe wersje i pobrać APK. Instalacja bezpośrednio z Jankes TV wymaga osobnej zgody Androida. Możesz też pobrać plik ze strony i użyć menedżera plików.",
            style = MaterialTheme.typography.bodySmall
        )
        OutlinedButton(
            onClick = {
                open(
                    5,
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}")
                    )
                )
            },
            modifier = Modifier
                .focusRequester(focus[5])
                .focusOutline()
                .testTag("permission-open-install")
        ) {
            Text("Zezwól na instalowanie z Jankes TV")
        }
        HorizontalDivider()
        Text("Pełna lista uprawnień tej wersji", style = MaterialTheme.typography.titleMedium)
        Text(
            "Poniżej są uprawnienia odczytane z zainstalowanej aplikacji. Internet i stan sieci Android przyznaje przy instalacji — bez osobnego okna zgody.",
            style = MaterialTheme.typography.bodySmall
        )
        // Entries keep the package's order. A name may map to a fixed description, to the
        // suffix-based signature description or, failing both, to the raw permission string.
        declared.forEach { (name, granted) ->
            val description = when (name) {
                Manifest.permission.INTERNET -> "Internet — kanały, filmy, listy i plakaty."
                Manifest.permission.ACCESS_NETWORK_STATE -> "Stan sieci — rozpoznanie Wi-Fi i transmisji płatnej, ochrona limitu danych."
                Manifest.permission.POST_NOTIFICATIONS -> "Powiadomienia — przypomnienia o programach."
                Manifest.permission.SCHEDULE_EXACT_ALARM -> "Dokładne alarmy — przypomnienie o wybranej godzinie."
                Manifest.permission.FOREGROUND_SERVICE -> "Praca w tle — widoczna usługa odtwarzania lub nagrywania."
                Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK -> "Odtwarzanie w tle oraz nagrywanie na Android TV — powiadomienie i sterowanie."
                Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC -> "Transfer w tle — zapis transmisji na telefonie i tablecie, zgodnie z limitami Androida."
                Manifest.permission.WAKE_LOCK -> "Podtrzymanie pracy — urządzenie może zapisywać dane podczas trwającego nagrania."
                Manifest.permission.RECEIVE_BOOT_COMPLETED -> "Uruchomienie urządzenia — odtworzenie zapisanych przypomnień po restarcie."
                Manifest.permission.REQUEST_INSTALL_PACKAGES -> "Instalowanie aktualizacji — otwarcie systemowego instalatora APK po Twoim wyborze."
                else -> if (name.endsWith("DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION")) {
                    "Ochrona wewnętrznych komunikatów aplikacji — dostęp tylko dla aplikacji z tym samym podpisem."
                } else {
                    name
                }
            }
            // Three permissions use the live checks from above instead of the package flag, so
            // their rows match the summary lines at the top. All other permissions use the flag
            // from declared.
            val status = when (name) {
                Manifest.permission.POST_NOTIFICATIONS -> if (notifications) {
                    "Włączone"
                } else {
                    "Wyłączone"
                }
                Manifest.permission.SCHEDULE_EXACT_ALARM -> if (exact) "Dozwolone" else "Wyłączone"
                Manifest.permission.REQUEST_INSTALL_PACKAGES -> if (install) "Dozwolone" else "Wyłączone"
                else -> if (granted) "Przyznane przez Androida" else "Nieprzyznane"
            }
            // The test tag embeds the full permission name, so each row can be found by the
            // permission it shows.
            CinemaRowCard(Modifier.fillMaxWidth().testTag("permission-$name")) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(description)
                    Text(status, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                    Text(name, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        Text(
            "Nie żądamy dostępu do mikrofonu, kontaktów, lokalizacji, aparatu ani wszystkich plików urządzenia.",
            style = MaterialTheme.typography.bodySmall
        )
        // Opens the app details page as a general fallback; index 6 is the last focus requester.
        OutlinedButton(
            onClick = {
                open(
                    6,
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${context.packageName}")
                    )
                )
            },
            modifier = Modifier
                .focusRequester(focus[6])
                .focusOutline()
                .testTag("permission-open-all")
        ) {
            Text("Ustawienia wszystkich uprawnień aplikacji")
        }
        // Once set, the message stays visible, because nothing in this composable resets error.
        if (error.value.isNotBlank()) Text(
            error.value,
            color = MaterialTheme.colorScheme.error
        )
    }
}
