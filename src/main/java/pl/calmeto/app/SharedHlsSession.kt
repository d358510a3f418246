/*
 * Fetches an HLS playlist through the shared HTTP resources and returns its bytes with relative
 * URIs made absolute, plus the parsed media playlist when there is one. For a multivariant
 * playlist without separate audio renditions, it picks a variant by height, stores it in variant
 * and fetches that instead, so later calls go straight to the chosen variant. manifest is
 * synchronized because variant and externalAudio are shared state. recordingManifest builds on it
 * and rejects playlists it cannot record.
 */
package pl.calmeto.app

import android.net.Uri
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser
import java.io.ByteArrayInputStream
import java.net.URI

class SharedHlsSession(
    val resources: SharedHttpResources,
    val rootUrl: String,
    private val maxHeight: Int,
) {
    data class Manifest(
        val bytes: ByteArray,
        val media: HlsMediaPlaylist?,
        val externalAudio: Boolean = false,
    )

    private var variant: String? = null
    private var externalAudio = false
    private val uriAttribute = Regex("URI=\"([^\"]+)\"")

    @Synchronized
    fun manifest(depth: Int = 0): Manifest {
        // depth counts the variant re-fetches, allowing at most three before failing.
        require(depth < 4) { "Nieprawidłowe zagnieżdżenie list HLS." }
        val address = variant ?: rootUrl
        resources.fetch(address).use { lease ->
            val raw = lease.input().use { it.readBytes() }
            // If parsing fails, playlist is null and the raw bytes are returned unchanged below.
            val playlist = runCatching {
                HlsPlaylistParser().parse(Uri.parse(lease.url), ByteArrayInputStream(raw))
            }.getOrNull()
            if (playlist is HlsMultivariantPlaylist) {
                externalAudio = playlist.audios.any { it.url != null }
                if (!externalAudio) {
                    // Highest variant within the height limit, otherwise the lowest one available.
                    val selected = playlist.variants
                        .filter { it.format.height <= maxHeight || it.format.height <= 0 }
                        .maxByOrNull { it.format.height }
                        ?: playlist.variants.minByOrNull { it.format.height }
                    // The address check stops the recursion once the chosen variant is the one
                    // just fetched. With a maxHeight of 720 and variants of 360, 720 and 1080, the
                    // 720 variant wins. With only 1080 available, the lowest-height fallback picks
                    // 1080. A height of 0 or less counts as within the limit.
                    if (selected != null && selected.url.toString() != address) {
                        variant = selected.url.toString()
                        return manifest(depth + 1)
                    }
                }
                return Manifest(rewrite(lease.url, String(raw)), null, externalAudio)
            }
            if (playlist == null) {
                return Manifest(raw, null, externalAudio)
            }
            return Manifest(rewrite(lease.url, String(raw)), playlist as? HlsMediaPlaylist, externalAudio)
        }
    }

    fun recordingManifest(): HlsMediaPlaylist {
        val manifest = manifest()
        require(!manifest.externalAudio) {
            "Ten kanał ma osobne ścieżki dźwięku HLS. Nagrywanie tej odmiany nie jest jeszcze obsługiwane."
        }
        val media = requireNotNull(manifest.media) { "Źródło nie udostępnia obsługiwanej listy segmentów HLS." }
        // A playlist is rejected as DRM-protected if it has protection schemes or any segment
        // carries DRM init data.
        require(media.protectionSchemes == null && media.segments.none { it.drmInitData != null }) {
            "Materiały chronione DRM nie mogą być nagrywane."
        }
        require(media.segments.isNotEmpty()) { "Lista HLS nie zawiera jeszcze gotowych segmentów. Spróbuj ponownie." }
        return media
    }

    fun segmentUrl(media: HlsMediaPlaylist, value: String): String =
        absolute(media.baseUri, value)

    private fun absolute(base: String, value: String): String =
        URI(base).resolve(value).toString()

    /**
     * Quoted URI attributes are resolved only on tag lines. Other non-blank lines are trimmed and
     * resolved as URIs, and lines are rejoined with "\n".
     */
    private fun rewrite(base: String, text: String): ByteArray = text.lineSequence().map { line ->
        if (line.startsWith('#')) {
            uriAttribute.replace(line) { "URI=\"${absolute(base, it.groupValues[1])}\"" }
        } else {
            if (line.isBlank()) line else absolute(base, line.trim())
        }
    }.joinToString("\n").toByteArray()
}
