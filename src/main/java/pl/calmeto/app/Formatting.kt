package pl.calmeto.app

import androidx.core.text.HtmlCompat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Godzina (HH:mm) w strefie urządzenia; czas w sekundach epoki, jak w Programme.
fun clock(epochSeconds: Long): String = formatTime("HH:mm", epochSeconds)

// Data i godzina (dd.MM.yyyy HH:mm) w strefie urządzenia; czas w sekundach epoki.
fun dateTime(epochSeconds: Long): String = formatTime("dd.MM.yyyy HH:mm", epochSeconds)

private fun formatTime(pattern: String, epochSeconds: Long): String =
    DateTimeFormatter.ofPattern(pattern, Locale.forLanguageTag("pl")).withZone(ZoneId.systemDefault()).format(Instant.ofEpochSecond(epochSeconds))

// Pozycja odtwarzania z milisekund: 4:05, od godziny 1:02:03.
fun elapsed(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

// Opis audycji z przewodnika jako zwykły tekst: bez znaczników HTML i z rozwiniętymi encjami.
fun localizedDescription(text: String): String = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim()
