/*
 * Copies a playlist picked through a content URI into app storage and returns the stored path with
 * a display name. The name comes from the provider's display name, else the last URI path segment,
 * else a fixed label. The bytes are read in chunks under a size cap, decoded as UTF-8 and passed
 * through the M3U parser, then written to a new file with a random UUID in its name.
 */
package pl.calmeto.app

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.StringReader
import java.util.UUID

internal suspend fun TvModel.importPlaylist(uri: Uri, name: String): Pair<String, String> {
    val resolver = getApplication<Application>().contentResolver
    val documentName = runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment ?: "Lista M3U"
    val content = getApplication<Application>().contentResolver.openInputStream(uri)?.use { stream ->
        val output = ByteArrayOutputStream()
        val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val count = stream.read(chunk)
            if (count < 0) break
            // Playlists are capped at 32 MiB.
            require(output.size() + count <= 33554432)
            output.write(chunk, 0, count)
        }
        output.toString("UTF-8")
    } ?: error("Unreadable file")
    // The parse result is discarded; any exception it throws ends the import before a file is
    // written.
    M3uParser.parse(StringReader(content))
    val file = File(getApplication<Application>().filesDir, "playlist-${UUID.randomUUID()}.m3u")
    file.writeText(content)
    // A blank name argument falls back to the document name.
    return file.absolutePath to (name.takeIf { it.isNotBlank() } ?: documentName)
}
