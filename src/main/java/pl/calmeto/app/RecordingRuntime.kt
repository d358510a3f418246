/*
 * Holds the recording currently running in this process, checks requests against it and asks the
 * service to stop it. processToken is a fresh random id for each instance.
 */
package pl.calmeto.app

import android.content.Context
import android.content.Intent
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

class RecordingRuntime(private val context: Context) {
    val processToken: String = UUID.randomUUID().toString()
    val active = MutableStateFlow<RecordingJob?>(null)

    /**
     * Reports a clash only when a recording is running and it differs in source key or favourite
     * key.
     */
    fun conflicts(source: Source, entry: Entry): Boolean {
        val current = active.value
        return current != null &&
            (current.sourceKey != source.sourceKey || current.entry.favouriteKey != entry.favouriteKey)
    }

    fun stop() {
        val job = active.value ?: return
        context.startService(Intent(context, RecordingService::class.java).setAction("STOP").putExtra("id", job.id))
    }
}
