/*
 * Records a live HLS stream into a local event playlist by copying each new segment, init map and
 * AES key into the recording target and appending the matching playlist lines to a journal file.
 * `run` writes the journal header and then polls `session.recordingManifest()` until `endMs`, an
 * end tag or an error. Progress is tracked by media sequence number. The journal is copied to
 * `output` at the start, whenever 30 seconds have passed since the last copy when a segment
 * finishes, and once more on exit. `bytes`, `sourceEnded` and `mirrorFailure` report the outcome
 * to the caller.
 */
package pl.calmeto.app

import android.content.Context
import android.net.Uri
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.delay

internal class HlsRecordingWriter(
    private val context: Context,
    private val target: RecordingTarget,
    private val session: SharedHlsSession,
    private val first: HlsMediaPlaylist,
    val journal: File,
) {
    /**
     * Created at construction, so the output entry exists before `run` writes anything into it.
     */
    val output: Uri = target.create("nagranie.m3u8", "application/vnd.apple.mpegurl")
    /**
     * Maps a resolved key URL to its local copy, so each key is downloaded once per recording.
     */
    private val keys = HashMap<String, Uri>()
    /**
     * Keyed by `url|offset|length`, so the same init map reused across segments is copied only
     * once.
     */
    private val maps = HashMap<String, Uri>()
    private var checkpoint = System.currentTimeMillis()
    var bytes = 0L
        private set
    var mirrorFailure: Exception? = null
        private set
    var sourceEnded = false
        private set

    private fun append(text: String) {
        journal.appendText(text)
        // The limit is checked after appending, so the text that crosses 4 MiB is already in the
        // journal when the check throws.
        check(journal.length() <= 4_194_304L) {
            "Osiągnięto limit długości listy segmentów nagrania."
        }
    }

    private fun mirror() {
        // Copies the whole journal on every call rather than only the lines added since the last
        // copy.
        target.output(output).use { out -> journal.inputStream().use { it.copyTo(out, 65_536) } }
        checkpoint = System.currentTimeMillis()
    }

    private fun copy(url: String, offset: Long, length: Long, name: String, mime: String): Uri {
        session.resources.fetch(url, offset, length).use { resource ->
            val uri = target.create(name, mime)
            target.output(uri).use { out -> resource.input().use { it.copyTo(out, 65_536) } }
            // Counts the size the resource reports, which also feeds the `progress` callback.
            bytes += resource.size
            return uri
        }
    }

    suspend fun run(
        endMs: Long,
        checkPolicy: () -> Unit,
        progress: (Long) -> Unit,
    ) {
        journal.parentFile!!.mkdirs()
        val targetDurationUs = first.targetDurationUs
        journal.writeText(
            "#EXTM3U\n#EXT-X-VERSION:6\n#EXT-X-PLAYLIST-TYPE:EVENT\n" +
                "#EXT-X-TARGETDURATION:${((targetDurationUs + 999_999L) / 1_000_000L).coerceAtLeast(1L)}\n#EXT-X-MEDIA-SEQUENCE:0\n",
        )
        var playlist = first
        // Recording starts at the newest segment of the first playlist.
        var nextSequence = first.mediaSequence + first.segments.lastIndex
        var last = -1
        var mapUsed = ""
        var segmentCount = 0
        try {
            mirror()
            while (System.currentTimeMillis() < endMs) {
                checkPolicy()
                // If the refreshed playlist has already slid past the next needed sequence,
                // segments were lost between polls.
                if (playlist.mediaSequence > nextSequence) throw IOException("HLS_GAP")
                playlist.segments.forEachIndexed { localIndex, segment ->
                    val sequence = playlist.mediaSequence + localIndex
                    // Skips segments already recorded in earlier polls.
                    if (sequence < nextSequence) return@forEachIndexed
                    checkPolicy()
                    check(!segment.hasGapTag) { "Dostawca oznaczył brakujący fragment transmisji." }
                    check(segment.drmInitData == null) { "Fragment transmisji jest chroniony DRM." }
                    segmentCount += 1
                    check(segmentCount <= 50_000) { "Osiągnięto limit segmentów nagrania." }
                    segment.initializationSegment?.let { map ->
                        check(map.fullSegmentEncryptionKeyUri == null) {
                            "Nagrywanie zaszyfrowanych nagłówków HLS nie jest obsługiwane."
                        }
                        val url = session.segmentUrl(playlist, map.url)
                        val key = "$url|${map.byteRangeOffset}|${map.byteRangeLength}"
                        // A map tag is written only when the init map differs from the previous
                        // segment's. `METHOD=NONE` clears any key before the map line.
                        if (key != mapUsed) {
                            val uri = maps.getOrPut(key) {
                                copy(
                                    url,
                                    map.byteRangeOffset,
                                    map.byteRangeLength,
                                    "init-${maps.size}.mp4",
                                    "video/mp4",
                                )
                            }
                            append("#EXT-X-KEY:METHOD=NONE\n#EXT-X-MAP:URI=\"$uri\"\n")
                            mapUsed = key
                        }
                    }
                    // `last` starts at -1, so the first recorded segment never gets a
                    // discontinuity tag. After that, a tag is written whenever the absolute
                    // discontinuity number changes.
                    if (last >= 0 && last != playlist.discontinuitySequence + segment.relativeDiscontinuitySequence) {
                        append("#EXT-X-DISCONTINUITY\n")
                    }
                    last = playlist.discontinuitySequence + segment.relativeDiscontinuitySequence
                    val keyTag = segment.fullSegmentEncryptionKeyUri?.let { keyUrl ->
                        val resolved = session.segmentUrl(playlist, keyUrl)
                        val uri = keys.getOrPut(resolved) {
                            session.resources.fetch(resolved).use { response ->
                                require(response.size == 16L) { "Nieprawidłowy klucz AES-128 transmisji." }
                                target.create("key-${keys.size}.bin", "application/octet-stream").also { uri ->
                                    target.output(uri).use { out -> response.input().use { it.copyTo(out) } }
                                }
                            }
                        }
                        // Without an explicit IV, the sequence number in hex is used. For example,
                        // sequence 255 gives `IV=0xff`.
                        val iv = segment.encryptionIV.orEmpty().removePrefix("0x")
                            .ifBlank { sequence.toString(16) }
                        "#EXT-X-KEY:METHOD=AES-128,URI=\"$uri\",IV=0x$iv\n"
                    } ?: "#EXT-X-KEY:METHOD=NONE\n"
                    val local = copy(
                        session.segmentUrl(playlist, segment.url),
                        segment.byteRangeOffset,
                        segment.byteRangeLength,
                        "segment-${segmentCount.toString().padStart(6, '0')}.${if (segment.initializationSegment == null) "ts" else "m4s"}",
                        if (segment.initializationSegment == null) "video/mp2t" else "video/mp4",
                    )
                    append(
                        "$keyTag#EXTINF:${String.format(Locale.US, "%.6f", segment.durationUs / 1_000_000.0)},\n$local\n",
                    )
                    progress(bytes)
                    nextSequence = sequence + 1L
                    if (System.currentTimeMillis() - checkpoint >= 30_000L) mirror()
                }
                if (playlist.hasEndTag) {
                    sourceEnded = true
                    break
                }
                // Polls at half the target duration, clamped to 0.5–3 s. For example, a 6 s target
                // waits 3000 ms and a 0.4 s target waits 500 ms.
                delay((playlist.targetDurationUs / 2_000L).coerceIn(500L, 3_000L))
                playlist = session.recordingManifest()
            }
        } finally {
            // Runs after a normal finish, an exception or cancellation. Failures are stored
            // instead of thrown so they do not replace the original exception. If the append
            // throws at the size limit, the final mirror is skipped.
            runCatching { append("#EXT-X-ENDLIST\n"); mirror() }.onFailure {
                mirrorFailure = it as? Exception ?: Exception("Zapis listy nagrania został przerwany.")
            }
        }
    }
}
