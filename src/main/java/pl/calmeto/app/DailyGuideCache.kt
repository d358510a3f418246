/*
 * Caches each source's programme guide for the current local day, both in memory and as files in
 * the folder. load takes a lock shared by its key, then checks memory and then disk, and keeps
 * only entries tagged with today's day string. On a miss or when forced, it calls fetch, trims the
 * result to today, and stores it in both layers. seal transforms the JSON text before it is
 * written, and open transforms it after it is read. Each write replaces the file atomically and
 * then trims the folder to a size budget.
 */
package pl.calmeto.app

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

class DailyGuideCache(
    private val folder: File,
    private val seal: (String) -> String,
    private val open: (String) -> String,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() }
) {
    // Sixteen lock stripes: calls for the same key run one at a time, so a slow fetch never blocks
    // keys that map to other stripes.
    private val locks = Array(16) { Any() }
    // Access-ordered map (third argument true), so even a get reorders it; that is why every
    // access is synchronized. Past 128 entries the least recently used entry is dropped.
    private val memory = object : LinkedHashMap<String, Pair<String, Map<String, List<Programme>>>>(32, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<String, Map<String, List<Programme>>>>?) = size > 128
    }

    // The tag combines the zone id with the local date, so a change of zone makes stored entries
    // stale just as a new date does.
    private fun day(): String {
        val z = zone()
        return z.id + "|" + Instant.ofEpochMilli(now()).atZone(z).toLocalDate()
    }
    private fun key(source: Source, scope: String) = stableId(source.sourceKey + "|" + source.password + "|" + scope)

    fun load(source: Source, scope: String, force: Boolean = false, fetch: () -> Map<String, List<Programme>>): Map<String, List<Programme>> {
        val cacheKey = key(source, scope)
        // Masking the sign bit keeps the index non-negative, so a negative hash still lands in
        // 0..15.
        synchronized(locks[(cacheKey.hashCode() and 0x7fffffff) % locks.size]) {
            val d = day()
            if (!force) {
                synchronized(memory) { memory[cacheKey]?.takeIf { it.first == d }?.second }?.let { return it }
                // A valid disk hit is promoted into memory, so the next call skips the file.
                read(cacheKey, d)?.let { synchronized(memory) { memory[cacheKey] = d to it }; return it }
            }
            val z = zone()
            val today = Instant.ofEpochMilli(now()).atZone(z).toLocalDate()
            // These bounds are today's midnight and the next midnight, in epoch seconds, so a 23-
            // or 25-hour day is bounded correctly. A programme from 23:30 yesterday to 00:30 today
            // passes both tests and is kept.
            val from = today.atStartOfDay(z).toEpochSecond()
            val until = today.plusDays(1).atStartOfDay(z).toEpochSecond()
            val fresh = fetch().mapValues { (_, rows) ->
                rows.filter { it.end > from && it.start < until }.sortedBy { it.start }
            }
            // Only cache the result if the day did not change while fetching.
            if (day() == d) {
                synchronized(memory) { memory[cacheKey] = d to fresh }
                write(cacheKey, d, fresh)
            }
            return fresh
        }
    }

    // Returns null when the file is missing, larger than 12 MiB, or tagged with another day, or
    // when open or parsing throws.
    private fun read(cacheKey: String, d: String): Map<String, List<Programme>>? = runCatching {
        val file = File(folder, "$cacheKey.cache")
        if (!file.isFile || file.length() > 12 * 1024 * 1024) return null
        val root = JSONObject(open(file.readText()))
        if (root.getString("day") != d) return null
        val channels = root.getJSONObject("channels")
        channels.keys().asSequence().associateWith { id ->
            val rows = channels.getJSONArray(id)
            List(rows.length()) { row ->
                val p = rows.getJSONArray(row)
                // Array positions are title, start, end and description, the same order write
                // uses.
                Programme(p.getString(0), p.getLong(1), p.getLong(2), p.getString(3))
            }
        }
    }.getOrNull()

    private fun write(cacheKey: String, d: String, rows: Map<String, List<Programme>>) {
        runCatching {
            folder.mkdirs()
            val channels = JSONObject()
            rows.forEach { (id, programmes) ->
                channels.put(id, JSONArray(programmes.map { listOf(it.title, it.start, it.end, it.description) }))
            }
            val payload = seal(JSONObject().put("day", d).put("channels", channels).toString())
            // Payloads over the 12 MiB read limit are never stored.
            if (payload.length > 12 * 1024 * 1024) return
            val temporary = File.createTempFile("guide-", ".tmp", folder)
            try {
                temporary.writeText(payload)
                // The atomic replace means a reader sees either the old file or the new one whole.
                // After a successful move the delete in finally finds nothing; otherwise it
                // removes the leftover.
                Files.move(temporary.toPath(), File(folder, "$cacheKey.cache").toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } finally {
                temporary.delete()
            }
            synchronized(memory) {
                // Files are visited oldest first. .tmp files older than 24 hours are deleted, and
                // .cache files are deleted until the total is at most 32 MiB.
                var total = folder.listFiles().orEmpty().sumOf { it.length() }
                folder.listFiles().orEmpty().sortedBy { it.lastModified() }.forEach { file ->
                    when {
                        file.name.endsWith(".tmp") -> if (now() - file.lastModified() > 24 * 3_600_000) file.delete()
                        file.name.endsWith(".cache") && total > 32 * 1024 * 1024 -> { val size = file.length(); if (file.delete()) total -= size }
                    }
                }
            }
        }
    }
}
