/*
 * Caches detail JSON strings on disk, one file per source account, action and id. Text passes
 * through seal before it is written and through open after it is read. load returns a readable,
 * valid cached copy, or else calls fetch and stores the result when it looks like a detail
 * payload. Reads refresh the file's timestamp, and write evicts the oldest files, so the cache
 * behaves as least-recently-used under byte and entry limits.
 */
package pl.calmeto.app

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

class DetailDiskCache(
    private val folder: File,
    private val seal: (String) -> String,
    private val open: (String) -> String,
    private val maxBytes: Long = 64L * 1024L * 1024L,
    private val maxEntries: Int = 1024
) {
    /**
     * The striped locks make concurrent loads of one entry wait on a single fetch. filesLock
     * guards every file-system access across entries.
     */
    private val locks = Array(16) { Any() }
    private val filesLock = Any()
    /**
     * Every file name starts with this account prefix, which lets invalidate delete one account's
     * entries.
     */
    private fun account(source: Source) = stableId("${source.sourceKey}|${source.password}")
    private fun file(source: Source, action: String, id: String): File {
        return File(folder, "${account(source)}-${stableId("$action|$id")}.cache")
    }

    fun load(source: Source, action: String, id: String, fetch: () -> String): String {
        val file = file(source, action, id)
        // Masking with Int.MAX_VALUE keeps the index non-negative. The stripe lock stays held
        // during fetch, but filesLock does not.
        synchronized(locks[(file.name.hashCode() and Int.MAX_VALUE) % locks.size]) {
            synchronized(filesLock) {
                // A missing file, a file over 8 MiB, a throwing open, or text that isn't valid
                // JSON all yield null and lead to a fresh fetch.
                val cached = runCatching {
                    if (!file.isFile || file.length() > 8L * 1024L * 1024L) null else
                        open(file.readText()).also { JSONObject(it); file.setLastModified(System.currentTimeMillis()) }
                }.getOrNull()
                if (cached != null) return cached
            }
            val fresh = fetch()
            // If the fetched text is not valid JSON, this throws out of load. Other JSON is
            // returned but not cached.
            val json = JSONObject(fresh)
            if (json.has("info") || json.has("movie_data") || json.has("episodes")) write(file, fresh)
            return fresh
        }
    }

    fun invalidateEntry(source: Source, action: String, id: String) {
        synchronized(filesLock) { file(source, action, id).delete() }
    }

    fun invalidate(source: Source) {
        synchronized(filesLock) {
            val prefix = "${account(source)}-"
            folder.listFiles().orEmpty().filter { it.name.startsWith(prefix) && it.name.endsWith(".cache") }.forEach(File::delete)
        }
    }

    private fun write(file: File, payload: String) {
        runCatching {
            // Oversized payloads or sealed values are skipped silently. runCatching also swallows
            // I/O errors, so a failed write never changes what load returns.
            if (payload.length > 4_194_304) return
            synchronized(filesLock) {
                folder.mkdirs()
                val value = seal(payload); if (value.length > 8L * 1024L * 1024L) return@runCatching
                // The temp file is written in the same folder and then atomically moved over the
                // target, so readers never see a partial file. If the move fails, finally removes
                // the leftover temp.
                val temp = File.createTempFile("detail-", ".tmp", folder)
                try {
                    temp.writeText(value)
                    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                } finally { temp.delete() }
                // Evict least recently used entries until both limits are met
                val entries = folder.listFiles().orEmpty().filter { it.name.endsWith(".cache") }.sortedBy(File::lastModified)
                // Example: 1026 files under the byte limit means the two oldest are deleted. A
                // file that fails to delete is not subtracted, so the loop tries the next one.
                var bytes = entries.sumOf(File::length); var count = entries.size
                for (old in entries) {
                    if (bytes <= maxBytes && count <= maxEntries) break
                    val size = old.length(); if (old.delete()) { bytes -= size; count -= 1 }
                }
            }
        }
    }
}
