/*
 * Caches HTTP responses keyed by URL and byte range, keeping manifests in memory and other bodies
 * as files in the given folder. fetch checks the cache, then runs downloads one at a time through
 * a one-permit semaphore and checks the cache again before sending a request. Each returned Lease
 * pins its resource; closing it unpins the resource and evicts the least recently used unpinned
 * entries while the cache is over its limits. All map access and pin counts are guarded by
 * synchronizing on the entries map, and close cancels the running call and rejects later fetches.
 */
package pl.calmeto.app

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.Semaphore
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

class SharedHttpResources(
    private val client: OkHttpClient,
    private val folder: File,
    private val headers: Map<String, String>
) : Closeable {
    /**
     * A resource holds either in-memory data or a file, as set by fetch; saved is a
     * System.nanoTime stamp, and pins counts the open leases that keep it from eviction.
     */
    data class Resource(
        val url: String,
        val file: File?,
        val data: ByteArray?,
        val saved: Long,
        var pins: Int = 0
    )

    // Access-ordered, so iteration starts with the least recently used entry.
    private val entries = LinkedHashMap<String, Resource>(16, .75f, true)
    /**
     * With a single permit, at most one request runs at a time, which lets the second cache lookup
     * in fetch see what an earlier waiter stored.
     */
    private val network = Semaphore(1)
    /**
     * This 128 MiB limit caps both the total size of cached files and the size of any single
     * downloaded segment.
     */
    private val maxDisk = 128L * 1024 * 1024

    @Volatile
    private var activeCall: Call? = null

    @Volatile
    private var closed = false

    inner class Lease(
        private val key: String,
        private val resource: Resource
    ) : Closeable {
        private var released = false

        val url: String
            get() = resource.url

        val file: File?
            get() = resource.file

        val size: Long
            get() = resource.data?.size?.toLong() ?: resource.file!!.length()

        fun input(): InputStream = resource.data?.let(::ByteArrayInputStream)
            ?: FileInputStream(resource.file!!)

        /**
         * The released flag makes repeated close calls no-ops, so each lease decrements pins only
         * once.
         */
        override fun close(): Unit = synchronized(entries) {
            if (released) return
            released = true
            resource.pins = (resource.pins - 1).coerceAtLeast(0)
            evict()
        }
    }

    // Drops unpinned entries while the cache is over its disk or entry limit.
    private fun evict() {
        // Only file-backed entries add to the byte total; in-memory manifests count only toward
        // the 128-entry limit.
        var bytes = entries.values.sumOf { it.file?.length() ?: 0L }
        val iterator = entries.entries.iterator()
        while (iterator.hasNext()) {
            val value = iterator.next().value
            // Pinned entries are skipped, so the cache can stay over its limits while leases are
            // open; with 130 unpinned entries, the two least recently used are removed.
            if (value.pins == 0 && (bytes > maxDisk || entries.size > 128)) {
                bytes -= value.file?.length() ?: 0L
                value.file?.delete()
                iterator.remove()
            }
        }
    }

    fun fetch(
        url: String,
        offset: Long = 0L,
        length: Long = -1L,
        manifestAgeMs: Long = 1_500L
    ): Lease {
        if (closed) throw IOException("CLOSED")
        // Offset and length are part of the key, so different ranges of one URL are cached
        // separately.
        val key = stableId("$url|$offset|$length")
        fetchCached(key, manifestAgeMs)?.let { return it }
        network.acquire()
        try {
            if (closed) throw IOException("CLOSED")
            fetchCached(key, manifestAgeMs)?.let { return it }
            val request = Request.Builder().url(url).header("User-Agent", "JankesTV")
            headers.forEach { (name, value) -> request.header(name, value) }
            // For offset 100 and length 50 the header is bytes=100-149; for offset 100 and length
            // -1 it is bytes=100-, an open-ended range.
            if (offset > 0L || length >= 0L) {
                val end = if (length > 0L) (offset + length - 1L).toString() else ""
                request.header("Range", "bytes=$offset-$end")
            }
            val call = client.newCall(request.build())
            activeCall = call
            try {
                call.execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP_${response.code}")
                    // Any ranged request must be answered with 206, so a server that sends the
                    // full body with 200 is rejected.
                    if ((offset > 0L || length >= 0L) && response.code != 206) {
                        throw IOException("RANGE_UNSUPPORTED")
                    }
                    val body = response.body ?: throw IOException("EMPTY_BODY")
                    val source = body.source()
                    // peek reads up to seven bytes without consuming them, and minOf handles
                    // bodies shorter than that.
                    source.request(7L)
                    val probe = source.peek().readByteArray(minOf(7L, source.buffer.size))
                        .toString(Charsets.UTF_8)
                    val manifest = probe.startsWith("#EXTM3U") ||
                        body.contentType()?.toString()?.contains("mpegurl", true) == true
                    val resource = if (manifest) {
                        val buffer = ByteArrayOutputStream()
                        val bytes = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = source.read(bytes)
                            if (read < 0) break
                            check(buffer.size() + read <= 2 * 1024 * 1024) {
                                "Manifest transmisji jest zbyt duży."
                            }
                            buffer.write(bytes, 0, read)
                        }
                        // response.request.url is the final URL after any redirects.
                        Resource(
                            response.request.url.toString(),
                            null,
                            buffer.toByteArray(),
                            System.nanoTime()
                        )
                    } else {
                        folder.mkdirs()
                        val target = folder.resolve("$key.media")
                        // The download is staged in a temp file in the same folder, so the target
                        // path never holds a partial file.
                        val staging = File.createTempFile("hls-", ".tmp", folder)
                        try {
                            staging.outputStream().use { output ->
                                var total = 0L
                                val bytes = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                                while (true) {
                                    val read = source.read(bytes)
                                    if (read < 0) break
                                    total += read
                                    check(total <= maxDisk) { "Segment transmisji jest zbyt duży." }
                                    output.write(bytes, 0, read)
                                }
                            }
                            if (length >= 0L) {
                                check(staging.length() == length) { "Niepełny segment transmisji." }
                            }
                            Files.move(
                                staging.toPath(),
                                target.toPath(),
                                StandardCopyOption.REPLACE_EXISTING
                            )
                        } finally {
                            // After a successful move there is nothing left to delete; after a
                            // failure this removes the partial download.
                            staging.delete()
                        }
                        Resource(response.request.url.toString(), target, null, System.nanoTime())
                    }
                    return synchronized(entries) {
                        // The previous file is deleted only when it differs from the new one and
                        // no lease still pins it.
                        entries.remove(key)?.also { previous ->
                            if (previous.file != resource.file && previous.pins == 0) {
                                previous.file?.delete()
                            }
                        }
                        entries[key] = resource
                        // The new resource is pinned before evict runs, so it cannot be evicted
                        // before the caller gets it.
                        resource.pins++
                        evict()
                        Lease(key, resource)
                    }
                }
            } finally {
                activeCall = null
            }
        } finally {
            activeCall = null
            network.release()
        }
    }

    private fun fetchCached(key: String, manifestAgeMs: Long): Lease? = synchronized(entries) {
        val resource = entries[key] ?: return null
        // Files never expire by age, but manifests do: the default 1500 ms becomes 1,500,000,000
        // ns.
        val fresh = resource.data == null ||
            System.nanoTime() - resource.saved <= manifestAgeMs * 1_000_000
        // A file that has disappeared from disk is treated as a cache miss.
        if (!fresh || resource.file?.isFile == false) return null
        resource.pins++
        Lease(key, resource)
    }

    override fun close() {
        // Cached entries and their files are kept; only the running call is cancelled.
        closed = true
        activeCall?.cancel()
    }
}
