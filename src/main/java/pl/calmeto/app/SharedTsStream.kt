package pl.calmeto.app

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One MPEG-TS upstream shared by the players and a recording. A single network thread writes the
 * stream into a ring file; each player reads it back through its own Reader, and an attached
 * recording gets every byte received after it was attached. The stream closes itself once no
 * reader and no recording hold is left.
 */
class SharedTsStream(
    private val client: OkHttpClient,
    private val request: Request,
    private val file: File,
) : Closeable {
    private val capacity = 64L * 1024 * 1024
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val recordLock = Any()
    private var call: Call? = null
    private var cancelled = false
    private var closed = false
    private var answered = false
    private var ended = false
    private var length = -1L
    private var written = 0L
    private var users = 0
    private var failure: IOException? = null
    private var recording: OutputStream? = null

    /**
     * True once closed or once the upstream ended, so the next player gets a fresh connection.
     */
    val isClosed: Boolean get() = lock.withLock { closed || ended }
    @Volatile var finished = false
        private set
    @Volatile var recordingBytes = 0L
        private set
    @Volatile var recordingError: Exception? = null
        private set

    inner class Reader internal constructor(private var position: Long) : Closeable {
        private val ring = RandomAccessFile(file, "r")
        private var released = false

        fun read(buffer: ByteArray, offset: Int, len: Int): Int {
            if (len == 0) return 0
            while (true) {
                val start = lock.withLock {
                    while (position >= written && !ended && !closed) await()
                    if (closed) throw IOException("CLOSED")
                    if (position >= written) failure?.let { throw it } ?: return -1
                    // A reader that fell behind the ring continues from the oldest byte it holds.
                    position = maxOf(position, written - capacity)
                    position
                }
                val at = start % capacity
                val count = minOf(len.toLong(), lock.withLock { written } - start, capacity - at).toInt()
                ring.seek(at)
                ring.readFully(buffer, offset, count)
                // Bytes overwritten by the writer during the copy are read again from the new edge.
                if (lock.withLock { start < written - capacity }) continue
                position = start + count
                return count
            }
        }

        override fun close() {
            if (released) return
            released = true
            ring.close()
            release()
        }
    }

    private fun await() {
        try {
            changed.await(1, TimeUnit.SECONDS)
        } catch (interrupted: InterruptedException) {
            throw InterruptedIOException("Przerwano odczyt transmisji.")
        }
    }

    private fun acquire() = lock.withLock {
        if (closed) throw IOException("CLOSED")
        users++
    }

    private fun release() {
        if (lock.withLock { --users == 0 }) close()
    }

    fun reader(position: Long = 0L): Reader {
        acquire()
        return try { Reader(position) } catch (error: IOException) { release(); throw error }
    }

    fun holdRecording(): Closeable {
        acquire()
        var held = true
        return Closeable { if (held) { held = false; release() } }
    }

    /**
     * Waits for the upstream headers; -1 when the length is unknown, as for a live channel.
     */
    fun contentLength(): Long = lock.withLock {
        while (!answered && !ended && !closed) await()
        failure?.takeIf { !answered }?.let { throw it }
        length
    }

    fun requireTransportStream() {
        val head = ByteArray(4 * 188)
        var filled = 0
        reader().use { reader ->
            while (filled < head.size) filled += reader.read(head, filled, head.size - filled).takeIf { it > 0 } ?: break
        }
        // Three sync bytes 188 bytes apart mark an MPEG-TS stream, from any of the first 188
        // offsets.
        require((0 until 188).any { start -> start + 376 < filled && (0..2).all { head[start + it * 188] == 0x47.toByte() } }) {
            "Źródło nie przesyła strumienia MPEG-TS, którego zapis jest obsługiwany."
        }
    }

    fun attachRecording(output: OutputStream) {
        lock.withLock { failure?.let { throw it } }
        synchronized(recordLock) { recording = output }
    }

    fun finishRecording() = synchronized(recordLock) {
        val output = recording
        recording = null
        output?.close()
    }

    private fun pump() {
        try {
            val current = client.newCall(request)
            lock.withLock { call = current; if (cancelled) current.cancel() }
            current.execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP_${response.code}")
                val body = response.body ?: throw IOException("EMPTY_BODY")
                lock.withLock { length = body.contentLength(); answered = true; changed.signalAll() }
                RandomAccessFile(file, "rw").use { ring ->
                    val input = body.byteStream()
                    val bytes = ByteArray(65_536)
                    while (true) {
                        val read = input.read(bytes)
                        if (read < 0) break
                        var done = 0
                        while (done < read) {
                            val at = (written + done) % capacity
                            val part = minOf(read - done, (capacity - at).toInt())
                            ring.seek(at)
                            ring.write(bytes, done, part)
                            done += part
                        }
                        lock.withLock { written += read; changed.signalAll() }
                        record(bytes, read)
                    }
                }
            }
            finished = true
        } catch (error: IOException) {
            lock.withLock { failure = error }
            synchronized(recordLock) { if (recording != null && recordingError == null) recordingError = error }
        } finally {
            lock.withLock { ended = true; changed.signalAll() }
        }
    }

    private fun record(bytes: ByteArray, count: Int): Unit = synchronized(recordLock) {
        val output = recording ?: return
        try {
            output.write(bytes, 0, count)
            recordingBytes += count
        } catch (error: Exception) {
            // A failed write ends only the recording; the players keep reading the ring.
            recordingError = error
            recording = null
            runCatching { output.close() }
        }
    }

    /**
     * Stops the network traffic; the ring file and buffered bytes stay readable.
     */
    fun cancelUpstream() {
        lock.withLock { cancelled = true; call?.cancel() }
    }

    override fun close() {
        lock.withLock {
            if (closed) return
            closed = true
            changed.signalAll()
        }
        cancelUpstream()
        runCatching { finishRecording() }
        file.delete()
    }

    init {
        Thread(::pump, "live-transport").apply { isDaemon = true }.start()
    }
}
