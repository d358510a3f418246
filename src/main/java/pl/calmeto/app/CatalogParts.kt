/*
 * Splits a catalog JSON array into gzip-compressed parts, each holding about PART_BYTES of UTF-8
 * text, and reads them back. Writer holds one finished part in memory and writes files named
 * base.pN.token only once a second part exists. finish returns either that single in-memory part
 * or a part count with its token. read and clean find files through the same naming.
 */
package pl.calmeto.app

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.GZIPOutputStream
import kotlin.text.Charsets

import org.json.JSONObject

internal object CatalogParts {
    const val PART_BYTES = 16 * 1024 * 1024

    internal class Stored(
        val single: ByteArray?,
        val parts: Int = 0,
        val token: String = ""
    )

    /**
     * This estimates the encoded length without encoding. Each surrogate counts as 2, so a pair
     * totals its 4 UTF-8 bytes. For example, "aé€" gives 1+2+3 = 6.
     */
    fun utf8(text: String): Int {
        var n = 0
        for (ch in text) n += when {
            ch.code < 0x80 -> 1
            ch.code < 0x800 || ch.isSurrogate() -> 2
            else -> 3
        }
        return n
    }

    fun manifest(json: JSONObject): Boolean = json.has("parts") && json.has("token")

    fun read(folder: File, base: String, parts: Int, token: String, seal: CatalogSeal, row: (String) -> Unit) {
        // The token must be 1 to 32 lowercase hex characters and the count is bounded, so a bad
        // manifest cannot point outside the base.pN.token naming.
        require(token.matches(Regex("[0-9a-f]{1,32}")) && parts in 1..4096)
        val files = (0 until parts).map { File(folder, "$base.p$it.$token") }
        // Every part is checked before any row is emitted, so a missing part fails before a
        // partial read. Each part is capped at six times PART_BYTES.
        for (file in files) require(file.isFile && file.length() <= 6L * PART_BYTES) { "Brak części katalogu." }
        for (file in files) seal.open(file) { source -> JsonScan(source).array(row) }
    }

    fun clean(folder: File, base: String, keep: String?, only: String? = null) {
        for (file in folder.listFiles().orEmpty()) {
            val name = file.name
            if (!name.startsWith("$base.p")) continue
            // When only is given, just that token's parts are deleted. Otherwise every part not
            // ending in keep is deleted, or all parts when keep is null.
            val ours = if (only != null) name.endsWith(".$only") else keep == null || !name.endsWith(".$keep")
            if (ours) file.delete()
        }
    }

    internal class Writer(
        private val folder: File,
        private val base: String,
        private val seal: CatalogSeal,
        private val limit: Int = PART_BYTES
    ) {
        val token: String = UUID.randomUUID().toString().replace("-", "").take(12)
        private var parts = 0
        // A finished part is kept in memory so that a single-part catalog is never written to disk
        private var held: ByteArray? = null
        private var current = Part()
        var rows = 0
            private set

        fun row(text: String) {
            // One extra byte covers the comma or bracket next to the row.
            val size = utf8(text) + 1
            // The part rolls over once this row would pass limit, but an empty part always takes
            // the row, so an oversized row still gets written.
            if (current.count > 0 && current.size + size > limit) {
                val next = current.close()
                // Only the previously held part goes to disk, so files appear only once at least
                // two parts exist.
                held?.let(::flush)
                held = next
                current = Part()
            }
            val out = current.out
            val count = current.count
            current.count = count + 1
            if (count > 0) out.write(",")
            out.write(text)
            current.size += size
            rows += 1
        }

        private fun flush(compressed: ByteArray) {
            FileOutputStream(File(folder, "$base.p${parts++}.$token")).use { stream ->
                seal.seal(stream, compressed)
                // Syncing before close keeps a written part on storage.
                stream.fd.sync()
            }
        }

        fun finish(): Stored {
            val last = current.close()
            val first = held
            // No rollover happened, so the whole array comes back as one compressed blob.
            if (first == null) return Stored(last)
            held = null
            flush(first)
            flush(last)
            return Stored(null, parts, token)
        }

        fun abort() {
            runCatching { current.out.close() }
            held = null
            // Only files carrying this writer's token are removed.
            clean(folder, base, null, token)
        }

        private class Part {
            val bytes = ByteArrayOutputStream()
            val out = GZIPOutputStream(bytes, 64 * 1024).writer(Charsets.UTF_8).buffered(64 * 1024)
            var count = 0
            var size = 0

            init {
                out.write("[")
            }

            fun close(): ByteArray {
                out.write("]")
                out.close()
                return bytes.toByteArray()
            }
        }
    }
}
