/*
 * Estimates the download size of a non-live video entry by sending an HTTP HEAD request and
 * reading Content-Length, but only from successful responses with a video, audio or octet-stream
 * content type. Results, including null for an unknown size, go into a shared LRU keyed by URL
 * plus sorted headers. Every cache access synchronizes on the cache. The lock is not held during
 * the network call, so two concurrent calls for the same key may both send a request.
 */
package pl.calmeto.app

import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

object PlaybackDataEstimate {
    /**
     * The 5-second call timeout bounds the whole HEAD request; a timeout throws, runCatching turns
     * it into null, and that null is cached.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(5L, TimeUnit.SECONDS)
        .build()

    // Access-ordered LRU of (timestamp in ms, size or null), capped at 32 entries.
    private val cache = object : LinkedHashMap<String, Pair<Long, Long?>>(
        32,
        0.75f,
        true,
    ) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, Long?>>): Boolean =
            size > 32
    }

    /** Returns the HTTP Content-Length of a media file entry, found with a HEAD request.
     *  Live entries, unknown extensions, failed requests and responses without a length return null. */
    fun bytes(entry: Entry, onCall: (Call) -> Unit = {}): Long? {
        if (entry.section == Section.LIVE) return null
        val url = entry.url.toHttpUrlOrNull() ?: return null
        val videoExtensions = setOf("mp4", "mkv", "webm", "avi", "mov", "m4v")
        // For "/v/clip.MP4" this gives "mp4"; a last segment with no dot, such as "stream", stays
        // whole and fails the check.
        val extension = url.pathSegments.lastOrNull()?.substringAfterLast('.')?.lowercase(Locale.ROOT)
        if (extension !in videoExtensions) return null

        // Sorting the headers makes the key independent of the map's iteration order.
        val key = stableId(entry.url + entry.headers.toSortedMap().toString())
        // Monotonic milliseconds, so wall-clock changes do not shift cache ages.
        val now = System.nanoTime() / 1_000_000
        synchronized(cache) {
            cache[key]?.let { (timestamp, cached) ->
                // Unknown sizes are retried sooner than known ones.
                val ttlMs = if (cached == null) 60_000L else 600_000L
                // Example: a null stored at 0 ms is still returned at 30_000 ms, while a known
                // size is reused for up to 600_000 ms.
                if (now - timestamp < ttlMs) return cached
            }
        }

        val resolved = runCatching {
            val request = Request.Builder().url(url).head().apply {
                entry.headers.forEach { (name, value) -> header(name, value) }
            }.build()
            val call = client.newCall(request)
            // Hands over the call before execute blocks, so the caller can keep or cancel it.
            onCall(call)
            call.execute().use { response ->
                val contentType = response.header("Content-Type").orEmpty().lowercase(Locale.ROOT)
                if (!response.isSuccessful ||
                    !(contentType.startsWith("video/") ||
                        contentType.startsWith("audio/") ||
                        contentType.startsWith("application/octet-stream"))
                ) {
                    return@use null
                }
                // A missing, non-numeric, zero or negative length becomes null.
                response.header("Content-Length")?.toLongOrNull()?.takeIf { it > 0L }
            }
        }.getOrNull()
        // Rejected or failed lookups are stored as null too, so they are retried after 60 seconds.
        synchronized(cache) { cache[key] = now to resolved }
        return resolved
    }
}
