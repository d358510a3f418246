/*
 * Shares one network source per live channel between players and a recording. Each source and
 * entry pair maps to a LiveRoot, which holds an HTTP client, cached resources, and either an HLS
 * session or a lazily opened transport stream backed by a ring file. A player's DataSource
 * registers its owner on the root when it opens, and record takes a lease on the same root. A root
 * is torn down only when no owner or recording still refers to it. The maps and recordingKey are
 * guarded by lock, and folder deletion runs on the cleanup thread.
 */
package pl.calmeto.app

import android.content.Context
import android.net.Uri
import androidx.media3.common.Player
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class LiveTransportManager(context: Context) {
    private val context = context
    private val lock = Any()
    /**
     * Keyed by "sourceKey|favouriteKey". roots.getOrPut and every read of roots must run under
     * lock, because HashMap is not thread safe.
     */
    private val roots = HashMap<String, LiveRoot>()
    /**
     * Maps an owner id to the single root key it is reading. A later open under the same owner
     * overwrites the earlier key, and that root is disposed once no one else maps to it.
     */
    private val owners = HashMap<String, String>()
    /**
     * Weak keys let a player that is dropped without release fall out of this map.
     */
    private val players = WeakHashMap<Player, String>()
    private var recordingKey: String? = null
    /**
     * Only owners in this set may open data. stopWatching removes an owner, so any open that
     * arrives later fails with PLAYBACK_STOPPED.
     */
    private val enabledOwners = HashSet<String>()
    private val cleanup = Executors.newSingleThreadExecutor { r ->
        Thread(r, "live-cache-cleanup").apply { isDaemon = true }
    }

    /**
     * The random subfolder gives each manager instance its own cache tree.
     */
    private val cacheRoot: File =
        File(context.cacheDir, "live-data-v1/${UUID.randomUUID()}")

    inner class LiveRoot internal constructor(
        val key: String,
        val entry: Entry,
    ) {
        val folder = File(cacheRoot, stableId(key)).apply { mkdirs() }
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .build()
        val resources = SharedHttpResources(client, File(folder, "hls"), entry.headers)
        // The comparison ignores case and query strings. For example, ".../live.M3U8?t=1" has
        // lastPathSegment "live.M3U8", so it is treated as HLS even when entry.extension is blank.
        val hls = if (entry.extension.equals("m3u8", true) || Uri.parse(entry.url).lastPathSegment.orEmpty().endsWith(".m3u8", true)) {
            SharedHlsSession(resources, entry.url, Int.MAX_VALUE)
        } else null

        private var transport: SharedTsStream? = null
        @Synchronized
        fun ts(): SharedTsStream {
            var current = transport
            // A closed stream is replaced by a new one with a fresh temp ring file, so callers
            // always get a usable transport.
            if (current?.isClosed == true) current = null
            if (current != null) return current
            val request = Request.Builder().url(entry.url).header("User-Agent", "JankesTV").apply {
                entry.headers.forEach { (name, value) -> header(name, value) }
            }.build()
            return SharedTsStream(
                client,
                request,
                File.createTempFile("transport-", ".ring", folder),
            ).also { transport = it }
        }

        // Stops traffic without deleting files. disposeIfUnused calls this under lock, and close
        // runs later on the cleanup thread.
        fun cancelNetwork() {
            resources.close()
            transport?.cancelUpstream()
        }

        fun close() {
            resources.close()
            transport?.close()
            folder.deleteRecursively()
        }
    }

    private fun key(account: Source, entry: Entry) = "${account.sourceKey}|${entry.favouriteKey}"
    private fun root(account: Source, entry: Entry): LiveRoot = roots.getOrPut(key(account, entry)) {
        LiveRoot(key(account, entry), entry)
    }

    fun newOwner(): String = "watch-${UUID.randomUUID()}".also { owner ->
        synchronized(lock) { enabledOwners += owner }
    }

    fun bind(player: Player, owner: String) {
        synchronized(lock) { players[player] = owner }
        LiveTransportOwners.bind(player, this, owner)
    }

    fun release(player: Player) {
        LiveTransportOwners.forget(player)
        val owner = synchronized(lock) { players.remove(player) }
        owner?.let(::stopWatching)
    }

    /**
     * Re-enables an owner after stopWatching, which lets its DataSource open again.
     */
    fun activate(owner: String) = synchronized(lock) { enabledOwners += owner }

    fun stopWatching(owner: String) = synchronized(lock) {
        enabledOwners.remove(owner)
        val released = owners.remove(owner)
        if (released != null) disposeIfUnused(released)
    }

    private fun disposeIfUnused(key: String) {
        // A root stays alive while it is recording or while any owner still maps to it.
        if (recordingKey == key || owners.values.any { it == key }) return
        roots.remove(key)?.let { root ->
            root.cancelNetwork()
            cleanup.execute { root.close() }
        }
    }

    fun conflicts(account: Source, entry: Entry): Boolean = synchronized(lock) {
        // Returns true when anyone is watching a channel other than the requested one. Watchers of
        // the same channel never conflict.
        owners.values.any { it != key(account, entry) }
    }

    inner class RecordingLease internal constructor(
        val root: LiveRoot,
        private val hold: Closeable?,
    ) : Closeable {
        private var closed = false
        override fun close() {
            synchronized(lock) {
                // The closed flag makes close idempotent, so a second call cannot clear a
                // recordingKey that a newer lease has set.
                if (closed) return
                closed = true
                hold?.close()
                recordingKey = null
                disposeIfUnused(root.key)
            }
        }
    }

    fun record(account: Source, entry: Entry): RecordingLease = synchronized(lock) {
        // Only one recording per manager, and only of the channel that is currently being watched.
        // With no watchers, all() is true.
        check(recordingKey == null) { "Na tym urządzeniu trwa już nagrywanie." }
        check(owners.values.all { it == key(account, entry) }) {
            "Odtwarzany jest inny materiał. Zatrzymaj go przed nagrywaniem."
        }
        val root = root(account, entry)
        recordingKey = root.key
        try {
            // For TS, holdRecording keeps the stream alive for the recording. HLS roots pass no
            // hold.
            RecordingLease(root, if (root.hls == null) root.ts().holdRecording() else null)
        } catch (error: Exception) {
            // Rolls back the claim so that a failed start does not leave the root pinned.
            recordingKey = null; disposeIfUnused(root.key); throw error
        }
    }

    fun factory(account: Source, entry: Entry, owner: String): DataSource.Factory =
        DataSource.Factory {
            object : BaseDataSource(true) {
                private var requested: Uri? = null
                private var transferred = false
                private var local: DataSource? = null
                private var resource: SharedHttpResources.Lease? = null
                private var reader: SharedTsStream.Reader? = null

                override fun open(dataSpec: DataSpec): Long {
                    transferInitializing(dataSpec)
                    requested = dataSpec.uri
                    val root = synchronized(lock) {
                        // These checks run under lock together with owner registration, so
                        // stopWatching either happens before them or sees the owner in owners.
                        if (owner !in enabledOwners) throw IOException("PLAYBACK_STOPPED")
                        check(recordingKey == null || recordingKey == key(account, entry)) {
                            "Najpierw zatrzymaj nagrywanie innego kanału."
                        }
                        root(account, entry).also {
                            val previous = owners.put(owner, it.key)
                            if (previous != null && previous != it.key) disposeIfUnused(previous)
                        }
                    }
                    val length = root.hls?.let { hls ->
                        val primary = dataSpec.uri.toString().substringBefore('?') ==
                            entry.url.substringBefore('?')
                        if (primary) {
                            ByteArrayDataSource(hls.manifest().bytes).also { local = it }.open(
                                DataSpec.Builder().setUri(dataSpec.uri).build(),
                            )
                        } else {
                            val lease = root.resources.fetch(
                                dataSpec.uri.toString(), dataSpec.position, dataSpec.length,
                            )
                            resource = lease
                            val file = lease.file
                            // A fetched resource backed by a file is read from disk. Otherwise its
                            // stream is read fully into memory.
                            if (file != null) FileDataSource().also { local = it }.open(
                                DataSpec.Builder().setUri(Uri.fromFile(file)).build(),
                            ) else ByteArrayDataSource(lease.input().use { it.readBytes() })
                                .also { local = it }.open(DataSpec.Builder().setUri(dataSpec.uri).build())
                        }
                    } ?: run {
                        val transport = root.ts()
                        reader = transport.reader(dataSpec.position)
                        // Remaining length is contentLength minus position, floored at zero. For
                        // example, 1000 and 300 give 700, while 1000 and 1200 give 0. An unknown
                        // length yields -1.
                        transport.contentLength().takeIf { it >= 0 }?.let { (it - dataSpec.position).coerceAtLeast(0) } ?: -1L
                    }
                    return length.also {
                        transferred = true
                        transferStarted(dataSpec)
                    }
                }

                /**
                 * The TS reader wins when it is set. When neither the reader nor local is set,
                 * read reports -1.
                 */
                override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int =
                    (reader?.read(buffer, offset, readLength)
                        ?: local?.read(buffer, offset, readLength)
                        ?: -1).also { if (it > 0) bytesTransferred(it) }

                override fun getUri(): Uri? = requested

                override fun close() {
                    reader?.close()
                    reader = null
                    // The finally block releases the lease and ends the transfer even if the local
                    // close throws. The transferred flag ensures transferEnded fires only after
                    // transferStarted, and only once.
                    try { local?.close() } finally {
                        local = null
                        resource?.close()
                        resource = null
                        if (transferred) {
                            transferred = false
                            transferEnded()
                        }
                    }
                }
            }
        }
}
