/*
 * Builds the rows of a settings screen. Each group or subgroup title becomes a SettingsAction with
 * a one-line summary taken from the current settings and an icon picked by title. Clicking a group
 * row or an ordinary subgroup row hands the model, the shared group, sub and focusFirst states and
 * the title to focusBranch. Titles listed in SettingsTree.actions set model.setupRequested
 * instead. Everything is matched by exact display title, so a title renamed in only one place
 * silently falls through to the else branches.
 */
package pl.calmeto.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.DataUsage
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Gamepad
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext

// --- Group and subgroup rows ---------------------------------------------------

@Composable
fun SettingsGroupRow(title: String, model: TvModel, group: MutableState<String>, sub: MutableState<String>, focusFirst: MutableState<Boolean>) =
    SettingsAction(title, settingsGroupSummary(title, model), settingsIcon(title)) { focusBranch(model, group, sub, focusFirst, title) }

/** An action subgroup starts its action instead of opening a page. */
@Composable
fun SettingsSubgroupRow(
    title: String,
    model: TvModel,
    appVersion: String,
    group: MutableState<String>,
    sub: MutableState<String>,
    focusFirst: MutableState<Boolean>,
) = if (title in SettingsTree.actions) {
    // Action rows get an empty summary, and clicking them leaves group, sub and focusFirst
    // untouched; only the model flag changes.
    SettingsAction(title, "", settingsIcon(title)) { model.setupRequested = true }
} else {
    // The summary is computed on every composition of the row, so it follows setting changes as
    // soon as the row recomposes.
    SettingsAction(title, settingsSubSummary(title, model, appVersion), settingsIcon(title)) {
        focusBranch(model, group, sub, focusFirst, title)
    }
}

// --- Summaries and icons ----------------------------------------------------

@Composable
private fun settingsGroupSummary(title: String, model: TvModel): String = when (title) {
    "Konto i urządzenie" -> (model.source?.username?.let { "$it · " } ?: "") + "to urządzenie, aktualizacje"
    "Telewizja i sterowanie" -> "Program TV, przypomnienia i pilot"
    "Wygląd" -> "Motyw ${themeLabel(model.settings)} · akcent ${accentLabel(model.settings)}"
    "Oglądanie" -> "Odtwarzanie, dźwięk, napisy i problemy"
    "Sieć i dane" -> "Transmisja komórkowa, zużycie i pobieranie"
    else -> "Historia, uprawnienia, pamięć i wersja"
}

/**
 * A missing key defaults to "dark", and any unrecognised stored value also lands in else, so both
 * read as "ciemny". For example, "light" gives "jasny".
 */
private fun themeLabel(settings: AppSettings): String = when (settings.string("theme", "dark")) {
    "light" -> "jasny"
    "system" -> "systemowy"
    else -> "ciemny"
}

/**
 * Works the same way as themeLabel: a missing key defaults to "lime", and an unknown value such as
 * "green" also shows "limonkowy".
 */
private fun accentLabel(settings: AppSettings): String = when (settings.string("accent", "lime")) {
    "blue" -> "błękitny"
    "orange" -> "pomarańczowy"
    else -> "limonkowy"
}

/**
 * Must be composable because it reads LocalContext, which is only available during composition.
 */
@Composable
private fun settingsSubSummary(title: String, model: TvModel, version: String): String {
    val settings = model.settings
    val context = LocalContext.current
    // The device name is fetched for every subgroup title on each composition, even though only
    // the "To urządzenie" branch uses it.
    val name = context.jankesApplication.deviceReports.name()
    // Each branch reads its key with a default, so a fresh install shows the defaults. For the
    // audio language, an unset key gives "pl" and shows "polski", a stored empty string shows
    // "domyślny", and any unknown code also falls back to "polski". The buffer and seek values are
    // shown as stored, so "30" becomes "bufor 30 s". For "Moje konto",
    // listOfNotNull(...).firstOrNull() yields the username or null, and null selects the login
    // text. Every title not listed, including any unexpected one, gets the version and licences
    // line.
    return when (title) {
        "Dźwięk" -> "Język: " + when (settings.string("audioLanguage", "pl")) { "en" -> "angielski"; "de" -> "niemiecki"; "uk" -> "ukraiński"; "" -> "domyślny"; else -> "polski" }
        "Napisy" -> "Domyślnie ${if (settings.bool("subtitles", false)) "wł." else "wył."} · katalog z napisami ${if (settings.string("subtitleEditions", "polish") == "hide") "ukryty" else "widoczny"}"
        "Ekran startowy i układ" -> "Po połączeniu: " + when (settings.string("start", "home")) { "live" -> "Telewizja"; "movies" -> "Filmy"; "series" -> "Seriale"; "last" -> "ostatni kanał"; else -> "Start" }
        "Podczas oglądania" -> "Zegar ${if (settings.bool("clock", true)) "wł." else "wył."} · logo ${if (settings.bool("playerLogo", true)) "wł." else "wył."}"
        "Odtwarzanie" -> "Wznawianie ${if (settings.bool("resume", true)) "wł." else "wył."} · bufor ${settings.string("buffer", "30")} s"
        "Sterowanie" -> "Przeskok ${settings.string("seek", "10")} s"
        "Historia" -> "Zapamiętywanie ${if (settings.bool("history", true)) "wł." else "wył."}"
        "Zużycie danych" -> "Statystyki transferu"
        "Pobieranie" -> "Tylko przez Wi-Fi: ${if (settings.bool("wifiOnly", true)) "wł." else "wył."}"
        "Program TV i przypomnienia" -> "Przypomnienia i zgody"
        "Moje konto" -> listOfNotNull(model.source?.username).firstOrNull()?.let { "$it · hasło i status konta" } ?: "Logowanie do Jankes TV"
        "To urządzenie" -> "Nazwa: $name"
        "Aktualizacje" -> "Wersja $version"
        "Problemy z odtwarzaniem" -> "Lista ostatnich problemów i wysyłka logów"
        "Uprawnienia aplikacji" -> "Udzielone zgody i dostępne funkcje"
        "Motyw i kolory" -> "Motyw ${themeLabel(settings)} · akcent ${accentLabel(settings)}"
        "Połączenie z dostawcą" -> "Jedna transmisja: ${if (settings.bool("singleConnection", false)) "wł." else "wył."}"
        "Transmisja komórkowa" -> "Oglądanie, najlżejsza wersja, limit miesięczny"
        "Pamięć i kopia ustawień" -> "Plakaty, wolne miejsce i kopia ustawień"
        else -> "Wersja $version i licencje"
    }
}

/**
 * Unlike the summary functions, this is public and not composable, and it also covers titles that
 * have no summary here. Several titles share an icon; Palette, for example, serves three of them.
 * Any unmatched title gets Info.
 */
fun settingsIcon(category: String): ImageVector = when (category) {
    "Konfiguracja początkowa" -> Icons.Default.Tune
    "Konto i urządzenie" -> Icons.Default.AccountCircle
    "Telewizja i sterowanie" -> Icons.Default.LiveTv
    "Dźwięk" -> Icons.Default.VolumeUp
    "Napisy" -> Icons.Default.Subtitles
    "Ekran startowy i układ" -> Icons.Default.Home
    "Wygląd" -> Icons.Default.Palette
    "Podczas oglądania" -> Icons.Default.Schedule
    "Oglądanie" -> Icons.Default.PlayCircle
    "Wygląd i urządzenie" -> Icons.Default.Palette
    "Odtwarzanie" -> Icons.Default.PlayCircle
    "Sterowanie" -> Icons.Default.Gamepad
    "Historia" -> Icons.Default.History
    "Historia i prywatność" -> Icons.Default.History
    "Zużycie danych" -> Icons.Default.DataUsage
    "Pobieranie" -> Icons.Default.Download
    "Program TV i przypomnienia" -> Icons.Default.DateRange
    "Moje konto" -> Icons.Default.AccountCircle
    "Sieć i dane" -> Icons.Default.Wifi
    "To urządzenie" -> Icons.Default.Tv
    "Sieć i zużycie danych" -> Icons.Default.Wifi
    "Aktualizacje" -> Icons.Default.SystemUpdate
    "Problemy z odtwarzaniem" -> Icons.Default.ReportProblem
    "Ekran startowy" -> Icons.Default.Home
    "Uprawnienia aplikacji" -> Icons.Default.Security
    "Motyw i kolory" -> Icons.Default.Palette
    "Prywatność i pamięć" -> Icons.Default.Security
    "Połączenie z dostawcą" -> Icons.Default.Router
    "Transmisja komórkowa" -> Icons.Default.Wifi
    "Pamięć i kopia ustawień" -> Icons.Default.Storage
    else -> Icons.Default.Info
}
