/*
 * Gzip-compresses catalog text as UTF-8 and restores it; unpack reads 8192 characters at a time
 * and throws IllegalStateException once the decompressed text would pass 80 MiB of characters.
 */
package pl.calmeto.app

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object CatalogCompression {
    private const val MAX_CATALOG_TEXT = 80 * 1024 * 1024

    /**
     * The gzip writer is closed before toByteArray, so the gzip trailer is already in the buffer;
     * reading the bytes any earlier would give a truncated stream.
     */
    fun pack(text: String): ByteArray = ByteArrayOutputStream().use { bytes ->
        GZIPOutputStream(bytes).writer(Charsets.UTF_8).buffered().use { it.write(text) }
        bytes.toByteArray()
    }

    fun unpack(bytes: ByteArray): String = InputStreamReader(
        GZIPInputStream(ByteArrayInputStream(bytes)), Charsets.UTF_8
    ).buffered().use { reader ->
        val output = StringBuilder()
        val buffer = CharArray(8192)
        while (true) {
            val count = reader.read(buffer)
            if (count < 0) break
            // Caps the decompressed text size.
            check(output.length + count <= MAX_CATALOG_TEXT) { "Zapis katalogu przekracza limit urz\ufffddzenia." }
            output.append(buffer, 0, count)
        }
        output.toString()
    }
}
