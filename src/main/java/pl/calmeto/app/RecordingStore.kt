/*
 * Keeps all recording jobs as one JSON array in a single file, passed through seal before writing
 * and open after reading. Each public method holds a lock from the companion object, shared by
 * every instance. It reads the whole list with all, edits it in memory and rewrites it through
 * write. Since synchronized is reentrant, the nested call to all does not block.
 */
package pl.calmeto.app

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

class RecordingStore(
    private val file: File,
    private val seal: (String) -> String,
    private val open: (String) -> String
) {
    companion object { private val lock = Any() }

    /**
     * Returns an empty list when the file is absent and refuses files over 8 MiB. Missing optional
     * fields fall back to folder app, wifi true and hour and minute -1, and the result is sorted
     * newest start first.
     */
    fun all(): List<RecordingJob> = synchronized(lock) {
        if (!file.isFile) return emptyList()
        if (file.length() > 8L * 1024 * 1024) error("Lista nagrań jest zbyt duża.")
        val array = JSONArray(open(file.readText()))
        return array.objects().map {
            RecordingJob(
                it.getString("id"),
                it.getString("source"),
                SessionCodec.entry(it.getJSONObject("entry")),
                it.getString("title"),
                it.getLong("start"),
                it.getLong("end"),
                it.optString("folder", "app"),
                it.optBoolean("wifi", true),
                it.optBoolean("daily"),
                it.optString("repeat"),
                it.optInt("hour", -1),
                it.optInt("minute", -1),
                RecordingState.valueOf(it.getString("state")),
                it.optString("output"),
                it.optLong("bytes"),
                it.optString("reason"),
                it.optString("directory"),
                it.optString("runToken")
            )
        }.sortedByDescending { it.startMs }
    }

    fun save(job: RecordingJob, checkConflicts: Boolean = false) = synchronized(lock) {
        val current = all()
        val updated = current.filterNot { it.id == job.id }
        // The cap is counted after the job's old copy is removed, so replacing one of 512 stored
        // jobs passes, while adding a new job to 512 throws.
        if (updated.size >= 512) throw IllegalArgumentException("Lista nagrań jest pełna. Usuń stare wpisy.")
        if (checkConflicts && updated.any { it.conflicts(job) }) {
            throw IllegalArgumentException("Ten termin koliduje z innym nagrywaniem.")
        }
        val previous = current.find { it.id == job.id }
        // A stored copy with daily off under the same non-blank repeat key forces daily off on the
        // new copy, so a stopped repeat stays stopped: stored daily false with repeat k, then
        // incoming daily true with repeat k, saves daily false.
        val stopped = previous != null && !previous.daily &&
            previous.repeatKey.isNotBlank() && previous.repeatKey == job.repeatKey
        write(updated + if (stopped) job.copy(daily = false) else job)
    }

    fun remove(id: String) = synchronized(lock) {
        write(all().filterNot { it.id == id })
    }

    fun cancelRepeats(key: String) = synchronized(lock) {
        // Every job with this key loses daily; planned ones are also marked CANCELLED, and the
        // rest keep their state.
        write(all().map { if (it.repeatKey == key) {
            if (it.planned) it.copy(daily = false, state = RecordingState.CANCELLED)
            else it.copy(daily = false)
        } else it })
    }

    private fun write(jobs: List<RecordingJob>) {
        // Poster (channel logo) and headers are dropped from each stored entry.
        val array = JSONArray(jobs.map {
            JSONObject().put("id", it.id).put("source", it.sourceKey)
                .put("entry", SessionCodec.entryJson(it.entry.copy(poster = "", headers = emptyMap())))
                .put("title", it.title)
                .put("start", it.startMs).put("end", it.endMs).put("folder", it.folder)
                .put("wifi", it.wifiOnly).put("daily", it.daily).put("repeat", it.repeatKey)
                .put("hour", it.dailyHour).put("minute", it.dailyMinute)
                .put("state", it.state.name).put("output", it.output).put("bytes", it.bytes)
                .put("reason", it.reason).put("directory", it.directory).put("runToken", it.runToken)
        }).toString()
        file.parentFile!!.mkdirs()
        // Written to a temporary file first, then moved over the store atomically.
        val temporary = File.createTempFile("recordings-", ".tmp", file.parentFile)
        // After a successful move the delete finds nothing, and after a failure it removes the
        // leftover temporary file.
        try {
            FileOutputStream(temporary).use { output ->
                output.write(seal(array).toByteArray())
                output.fd.sync()
            }
            Files.move(
                temporary.toPath(), file.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
            )
        } finally { temporary.delete() }
    }
}
