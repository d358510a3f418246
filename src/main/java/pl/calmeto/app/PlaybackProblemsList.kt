/*
 * Builds short readable descriptions of a media track format and shows a Compose settings block
 * that lists stored playback problems, sends them to a server and clears them. The block keeps a
 * local snapshot of `store.all()` and reloads it when the list is toggled and after a send
 * finishes. Clearing empties both the store and the snapshot. Sending runs `store.send` on the IO
 * dispatcher, guarded by a `sending` flag, and its outcome becomes the detail text of the send
 * row.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlaybackException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Gives an empty string unless the error is an `ExoPlaybackException` of renderer type that
 * carries a renderer format; otherwise the text comes from `formatDetail`.
 */
fun playbackFormatDetail(error: PlaybackException): String =
    (error as? ExoPlaybackException)
        ?.takeIf { it.type == ExoPlaybackException.TYPE_RENDERER }
        ?.rendererFormat
        ?.let(::formatDetail)
        .orEmpty()

fun formatDetail(format: Format): String {
    // The sample MIME type wins over the container type; with neither, the whole description is
    // empty.
    val mime = format.sampleMimeType ?: format.containerMimeType ?: return ""
    val kind = when {
        MimeTypes.isVideo(mime) -> "Obraz"
        MimeTypes.isAudio(mime) -> "Dźwięk"
        else -> "Ścieżka"
    }
    // A MIME type not listed falls back to its uppercased subtype, so "audio/opus" becomes "OPUS".
    val codec = when (mime) {
        MimeTypes.VIDEO_AV1 -> "AV1"
        MimeTypes.VIDEO_H264 -> "H.264"
        MimeTypes.VIDEO_H265 -> "HEVC"
        MimeTypes.VIDEO_MP4V -> "MPEG-4"
        MimeTypes.VIDEO_MPEG2 -> "MPEG-2"
        MimeTypes.VIDEO_VP9 -> "VP9"
        MimeTypes.VIDEO_DOLBY_VISION -> "Dolby Vision"
        MimeTypes.AUDIO_AAC -> "AAC"
        MimeTypes.AUDIO_AC3 -> "AC3"
        MimeTypes.AUDIO_E_AC3 -> "E-AC3"
        MimeTypes.AUDIO_DTS -> "DTS"
        MimeTypes.AUDIO_DTS_HD -> "DTS-HD"
        MimeTypes.AUDIO_TRUEHD -> "TrueHD"
        else -> mime.substringAfter('/').uppercase()
    }
    // Unknown dimensions are not positive, so the size appears only when both are known. For
    // example, a 1920×1080 H.264 video gives "Obraz H.264 1920×1080".
    val resolution = if (format.width > 0 && format.height > 0) {
        " ${format.width}×${format.height}"
    } else {
        ""
    }
    // The codecs string is appended in parentheses only when it is non-blank.
    val rfc6381 = format.codecs?.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
    return "$kind $codec$resolution$rfc6381"
}

@Composable
fun PlaybackProblemsList(model: TvModel, page: Boolean = false) {
    val context = LocalContext.current
    val app = context.jankesApplication
    // The store and the first snapshot are remembered, so recomposition neither rebuilds the store
    // nor rereads it.
    val store = remember { PlaybackProblems(context) }
    val scope = rememberCoroutineScope()
    var expanded by remember { mutableStateOf(false) }
    var problems by remember { mutableStateOf(store.all()) }
    var sending by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf("") }
    val time = remember { SimpleDateFormat("dd.MM HH:mm", Locale("pl")) }
    // Counts entries not yet marked sent; when nothing else applies, this count forms the send
    // row's label.
    val pending = problems.count { !it.sent }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (page) {
            SettingsNote(
                if (problems.isEmpty()) {
                    "Brak zapisanych problemów z odtwarzaniem."
                } else {
                    "${problems.size} zapisanych · ostatni ${time.format(Date(problems.first().at))}"
                },
            )
        } else {
            SettingsAction(
                title = "Ostatnie problemy z odtwarzaniem",
                detail = if (problems.isEmpty()) {
                    "Brak"
                } else {
                    "${problems.size} · ostatni ${time.format(Date(problems.first().at))}"
                },
            ) {
                // Rereads the store before toggling, so expanding shows problems saved since the
                // snapshot was taken.
                problems = store.all()
                expanded = !expanded
            }
        }
        if (problems.isNotEmpty()) {
            SettingsAction(
                "Wyślij logi problemów na serwer",
                when { sending -> "Wysyłanie…"; result.isNotBlank() -> result; pending == 0 -> "Wszystkie wysłane"; else -> "$pending do wysłania" },
            ) {
                val source = model.source
                // A tap during a running send is ignored. Without a source, the tap only sets the
                // login hint.
                if (sending || source == null) {
                    if (source == null) result = "Zaloguj się, aby wysłać logi."
                    return@SettingsAction
                }
                // Set before launching, so taps during the IO call are dropped; it is cleared only
                // after the result and list are updated.
                sending = true
                result = ""
                scope.launch {
                    // Any thrown failure becomes a message. A `ManagedApiFailure` with status 404
                    // gets its own text, and a sent count of 0 is reported separately.
                    result = runCatching {
                        withContext(Dispatchers.IO) { store.send(source, app.managedApi) }
                    }.fold(
                        { if (it == 0) "Nie było nic do wysłania" else "Wysłano: $it" },
                        { if ((it as? ManagedApiFailure)?.status == 404) {
                            "Serwer nie przyjmuje jeszcze logów."
                        } else {
                            "Nie udało się wysłać. Spróbuj ponownie."
                        } },
                    )
                    // Reloads the list so the store's sent marks show on the rows.
                    problems = store.all()
                    sending = false
                }
            }
        }
        // Page mode always shows the entries; otherwise they appear only when expanded.
        if (expanded || page) {
            problems.forEach { problem ->
                SettingsAction(
                    title = problem.title.ifBlank { "Bez tytułu" },
                    detail = listOf(
                        time.format(Date(problem.at)),
                        problem.version,
                        problem.detail.ifBlank { problem.code },
                        if (problem.sent) "wysłany" else "",
                    ).filter(String::isNotBlank).joinToString(" · "),
                ) { }
            }
            if (problems.isNotEmpty()) {
                SettingsAction(
                    "Wyczyść listę problemów",
                    "Usuwa zapis z tego urządzenia",
                ) {
                    // Clears the store and the local state together and drops the last send
                    // message, so an old message is not shown once new problems appear.
                    store.clear()
                    problems = emptyList()
                    result = ""
                }
            }
        }
    }
}
