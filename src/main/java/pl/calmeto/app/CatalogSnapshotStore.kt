/*
 * Keeps one sealed JSON snapshot of a catalog per source, with rows either inline in the main file
 * or held in separate parts that the main file points to by count and token. Writing goes through
 * Pending, which streams rows into a parts writer and then commits a header through a synced
 * temporary file and an atomic move. Reading streams the header with JsonScan and hands rows to
 * callbacks. The .live and .lib side files are valid only while the main file's length and
 * modification time still match what was recorded, and commit deletes both before replacing the
 * main file.
 */
package pl.calmeto.app

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Without a library, readLibrary returns null and saveLibrary returns false; partBytes defaults to
 * 16 MiB and goes only to the parts writer.
 */
class CatalogSnapshotStore(
    private val folder: File,
    private val seal: CatalogSeal,
    private val partBytes: Int = 16 * 1024 * 1024,
    private val library: LibrarySnapshot? = null,
) {
    /**
     * Both the key and the password feed the name, so changing either yields a different file,
     * which rotate depends on.
     */
    private fun file(source: Source) =
        File(folder, "${stableId("${source.sourceKey}|${source.password}")}.cache")

    /**
     * Calls begin exactly once, before any row, with the stored categories; returns null for a
     * missing file or one above 96 MiB, and throws on malformed or incomplete data.
     */
    fun read(
        source: Source,
        begin: (JSONObject) -> Unit = {},
        row: (String) -> Unit = {},
    ): CatalogHead? {
        val file = file(source)
        if (!file.isFile || file.length() > 96L * 1024 * 1024) return null
        var revision = 0L
        var categories: JSONObject? = null
        var sections: JSONObject? = null
        var etag = ""
        // -1 means no "parts" key was seen, which the completeness check below tells apart from a
        // legitimate zero.
        var parts = -1
        var token = ""
        var inline = false
        var started = false
        // Rows seen before the categories are buffered until begin() can be called.
        val early = ArrayList<String>()
        fun start() {
            if (!started) {
                started = true
                begin(requireNotNull(categories))
            }
        }
        seal.open(file) { input ->
            val scan = JsonScan(input)
            scan.obj { key ->
                when (key) {
                    "revision" -> revision = JSONTokener(scan.raw()).nextValue().toString().toLong()
                    "etag" -> etag = JSONTokener(scan.raw()).nextValue().let { if (it == JSONObject.NULL) "" else it.toString() }
                    "categories" -> categories = JSONObject(scan.raw())
                    "sections" -> sections = JSONTokener(scan.raw()).nextValue() as? JSONObject
                    "parts" -> parts = scan.raw().toInt()
                    "token" -> token = scan.string()
                    "rows" -> {
                        inline = true
                        scan.array {
                            // Key order in the stream is not fixed, so rows that arrive before
                            // "categories" wait in early; later rows go straight to row after
                            // begin.
                            if (categories == null) early += it else {
                                start()
                                row(it)
                            }
                        }
                    }
                    else -> scan.raw()
                }
            }
            // Any bytes after the closing brace make the file invalid rather than being ignored.
            if (!scan.end()) throw IllegalArgumentException("Dane po końcu katalogu.")
        }
        // A file needs a positive revision, categories, and either inline rows or a parts count,
        // where zero parts is accepted.
        require(revision > 0 && categories != null && (inline || parts >= 0)) { "Niepełny zapis katalogu." }
        // Covers files with no rows or only buffered rows, so begin still runs once; buffered rows
        // are then replayed in their original order.
        start()
        early.forEach(row)
        early.clear()
        // Separately stored rows are read only after the header has fully passed its checks.
        if (!inline) CatalogParts.read(folder, file.name, parts, token, seal, row)
        return CatalogHead(revision, categories!!, etag, sections)
    }

    private fun channelsFile(source: Source) = File(folder, "${file(source).name}.live")

    /**
     * The stamp changes whenever the main file is replaced or its size or timestamp changes; null
     * when there is no main file.
     */
    fun stamp(source: Source): String? {
        val file = file(source)
        return if (file.isFile) "${file.absolutePath}|${file.length()}|${file.lastModified()}" else null
    }

    @Throws(IOException::class)
    fun writeChannels(source: Source, head: CatalogHead, rows: List<String>) {
        val main = file(source)
        val target = channelsFile(source)
        if (!main.isFile) return
        // Created outside the inner try, so failing to create the temporary file propagates as
        // IOException, while later failures are only logged.
        val temporary = File.createTempFile("channels-", ".tmp", folder)
        try {
            try {
                temporary.outputStream().use { output ->
                    seal.write(output) { writer ->
                        writer.write((JSONObject().apply {
                            // Length and modification time of the main file let readChannels
                            // reject this side file once the main file is replaced.
                            put("length", main.length())
                            put("modified", main.lastModified())
                            put("revision", head.revision)
                            put("etag", head.etag)
                            put("categories", head.categories)
                            head.sections?.let { put("sections", it) }
                        }.toString().dropLast(1)) + ",\"rows\":[")
                        rows.forEachIndexed { index, row ->
                            if (index > 0) writer.write(",")
                            writer.write(row)
                        }
                        writer.write("]}")
                    }
                    // Syncing before the move means the renamed file already holds its full
                    // content on disk.
                    output.fd.sync()
                }
                Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (error: Exception) {
                CatalogLog.w("Nie zapisano listy kanałów do szybkiego startu: ${error.javaClass.simpleName}", error)
            }
        } finally {
            // After a successful move the temporary path no longer exists, so this delete only
            // matters on failure.
            temporary.delete()
        }
    }

    /**
     * Returns null for a missing, oversized (above 8 MiB), stale or unreadable side file; only
     * OutOfMemoryError escapes.
     */
    fun readChannels(source: Source): Pair<CatalogHead, List<String>>? {
        val main = file(source)
        val side = channelsFile(source)
        if (!main.isFile || !side.isFile || side.length() > 8L * 1024 * 1024) return null
        return try {
            var length = -1L
            var modified = -1L
            var revision = 0L
            var etag = ""
            var categories: JSONObject? = null
            var sections: JSONObject? = null
            val rows = mutableListOf<String>()
            seal.open(side) { input ->
                val scan = JsonScan(input)
                scan.obj { key ->
                    when (key) {
                        "length" -> length = scan.raw().toLong()
                        "modified" -> modified = scan.raw().toLong()
                        "revision" -> revision = scan.raw().toLong()
                        "etag" -> etag = JSONTokener(scan.raw()).nextValue().let { if (it == JSONObject.NULL) "" else it.toString() }
                        "categories" -> categories = JSONObject(scan.raw())
                        "sections" -> sections = JSONTokener(scan.raw()).nextValue() as? JSONObject
                        "rows" -> scan.array { rows.add(it) }
                        else -> scan.raw()
                    }
                }
            }
            // The side file is only valid for the exact main file it was written next to.
            if (length != main.length() || modified != main.lastModified() || revision <= 0 || categories == null) null
            else CatalogHead(revision, categories!!, etag, sections) to rows
        } catch (error: OutOfMemoryError) {
            throw error
        } catch (error: Exception) {
            CatalogLog.w("Szybki zapis kanałów nieczytelny: ${error.javaClass.simpleName}", error)
            null
        }
    }

    private fun libraryFile(source: Source) = File(folder, "${file(source).name}.lib")

    /**
     * Returns null when there is no main file or no library.
     */
    fun readLibrary(source: Source, progress: (Int) -> Unit = {}): LibrarySnapshot.Stored? {
        val stamp = stamp(source) ?: return null
        return library?.read(libraryFile(source), stamp, progress)
    }

    fun saveLibrary(source: Source, head: CatalogHead, rows: Map<Section, List<Entry>>): Boolean {
        val library = library ?: return false
        val stamp = stamp(source) ?: return false
        // The lambda recomputes the stamp when called instead of reusing the one taken above.
        library.save(libraryFile(source), stamp, head, rows) { this.stamp(source) }
        return true
    }

    /**
     * Falls back to a full read of the main file, whose rows are discarded by the default
     * callbacks.
     */
    fun quickHead(source: Source) = readChannels(source)?.first ?: head(source)

    /**
     * Read failures become null after logging; OutOfMemoryError is logged and rethrown.
     */
    fun head(source: Source): CatalogHead? =
        try {
            read(source)
        } catch (error: OutOfMemoryError) {
            CatalogLog.w("Za mało pamięci na odczyt zapisu katalogu", error)
            throw error
        } catch (error: Exception) {
            CatalogLog.w("Zapis katalogu jest nieczytelny: ${error.javaClass.simpleName}", error)
            null
        }

    /**
     * One write session: feed every row, then call either commit or abort.
     */
    inner class Pending(
        private val source: Source,
        private val head: CatalogHead,
    ) {
        private val target = file(source)

        /**
         * Initializers run in declaration order, so the folder exists before the parts writer
         * below is constructed.
         */
        init {
            folder.mkdirs()
        }

        private val parts = CatalogParts.Writer(folder, target.name, seal, partBytes)
        /**
         * Collects channel rows during writing so commit can produce the side file without reading
         * the snapshot again.
         */
        private val channels = ArrayList<String>()

        val rows: Int
            get() = parts.rows

        fun row(text: String) {
            parts.row(text)
            if (isChannel(text)) channels += text
        }

        fun abort() = parts.abort()

        fun commit() {
            // finish yields either a single block, copied inline under "rows", or a parts count
            // and token that are recorded in the header.
            val stored = parts.finish()
            val meta = JSONObject()
                .put("revision", head.revision)
                .put("categories", head.categories)
                .put("etag", head.etag)
                .also { meta -> head.sections?.let { meta.put("sections", it) } }
            val temporary = File.createTempFile("catalog-", ".tmp", folder)
            // Side files of the previous snapshot are removed before the main file is replaced.
            channelsFile(source).delete()
            libraryFile(source).delete()
            try {
                temporary.outputStream().use { output ->
                    stored.single?.let { single ->
                        seal.write(output) { writer ->
                            writer.write(meta.toString().dropLast(1) + ",\"rows\":")
                            seal.copy(single, writer)
                            writer.write("}")
                        }
                    } ?: seal.write(output) { writer ->
                        writer.write(meta.put("parts", stored.parts).put("token", stored.token).toString())
                    }
                    output.fd.sync()
                }
                Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (error: Throwable) {
                // On failure, parts carrying this token are cleaned only in the multi-part case,
                // the temporary file is deleted, the error is rethrown, and the existing main file
                // stays untouched.
                try {
                    if (stored.single == null) CatalogParts.clean(folder, target.name, null, stored.token)
                } finally {
                    temporary.delete()
                }
                throw error
            }
            temporary.delete()
            // A blank token is passed as null.
            CatalogParts.clean(folder, target.name, stored.token.takeIf { it.isNotBlank() })
            // Written only after the move, because the side file records the new main file's
            // length and modification time.
            writeChannels(source, head, channels)
            channels.clear()
        }
    }

    fun writer(source: Source, head: CatalogHead) = Pending(source, head)

    /**
     * Any failure while adding rows or committing aborts the writer and rethrows.
     */
    fun write(source: Source, head: CatalogHead, rows: Sequence<String>) {
        val writer = writer(source, head)
        try {
            rows.forEach(writer::row)
            writer.commit()
        } catch (error: Throwable) {
            writer.abort()
            throw error
        }
    }

    /**
     * Copies a snapshot to the file of the updated source; does nothing when both map to the same
     * file or the old one is unreadable, and leaves the old file in place.
     */
    fun rotate(old: Source, updated: Source) {
        if (file(old) == file(updated)) return
        val head = head(old) ?: return
        val writer = writer(updated, head)
        runCatching {
            // Rows stream from the old file directly into the new writer without being collected.
            read(old, row = writer::row)
            writer.commit()
        }.onFailure {
            writer.abort()
            // Failures are logged and swallowed, except OutOfMemoryError.
            if (it is OutOfMemoryError) throw it else CatalogLog.w("Nie przeniesiono zapisu katalogu", it)
        }
    }

    companion object {
        const val LIVE_ROW = "\"section\":\"LIVE\"}"

        // Cheap suffix check first; only rows mentioning "LIVE" elsewhere are parsed.
        fun isChannel(text: String): Boolean {
            // {"id":1,"section":"LIVE"} matches the suffix; {"section":"LIVE","id":1} misses it
            // but is parsed and still counts; malformed JSON counts as false.
            if (text.endsWith(LIVE_ROW)) return true
            if (!text.contains("\"LIVE\"")) return false
            return runCatching {
                JSONObject(text).optString("section") == "LIVE"
            }.getOrDefault(false)
        }
    }
}
