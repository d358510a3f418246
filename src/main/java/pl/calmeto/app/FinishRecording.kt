/*
 * Tears down a recording after it stops: finishes the TS stream, takes the final byte count and
 * any mirror failure from the stream and HLS writer, and releases the lease, wake lock and device
 * report. It then saves the job with a derived end state and stops the foreground service.
 */
package pl.calmeto.app

import android.app.Notification
import android.app.Service
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Releases the recording resources, stores the final state and stops the service.
internal suspend fun finishRecording(
    ts: SharedTsStream?,
    written: Long,
    hls: HlsRecordingWriter?,
    service: RecordingService,
    id: String,
    job: RecordingJob?,
    finished: Boolean,
    failure: String,
    lease: LiveTransportManager.RecordingLease?,
    startId: Int,
) {
    var bytes = written; var complete = finished; var reason = failure
    runCatching { ts?.finishRecording() }
    // The stream's count is read after finishing; the HLS writer's count, if present, overrides
    // it.
    ts?.let { bytes = it.recordingBytes }
    hls?.let { writer ->
        bytes = writer.bytes
        // A mirror failure clears completion, so a recording with bytes ends as PARTIAL, not DONE.
        writer.mirrorFailure?.let { failure ->
            complete = false
            reason = service.message(failure)
        }
    }
    lease?.runCatching { close() }
    service.app.deviceReports.update("recording-$id", null)
    service.wakeLock?.runCatching { if (isHeld) release() }
    service.wakeLock = null
    val current = job
    if (current != null) {
        val daily = runCatching {
            // The daily flag is re-read from the store, falling back to the job's own value if the
            // lookup misses or throws.
            service.app.recordingStore.all().firstOrNull { it.id == id }?.daily ?: current.daily
        }.getOrDefault(current.daily)
        // For example, complete with 5000 bytes gives DONE, incomplete with 5000 gives PARTIAL,
        // and 0 bytes gives FAILED either way.
        val state = when { complete && bytes > 0 -> RecordingState.DONE; bytes > 0 -> RecordingState.PARTIAL; else -> RecordingState.FAILED }
        val final = current.copy(bytes = bytes, state = state, reason = reason)
        runCatching {
            service.app.recordingStore.save(final)
        }
        if (daily) runCatching { RecordingScheduler(service).advance(current) }
        if (state != RecordingState.DONE && ReminderScheduler(service).hasNotifications())
            // Clearing FLAG_ONGOING_EVENT lets the user dismiss the result notice; a blank reason
            // gets the default text.
            service.notifications.notify("recording-$id", 0, service.notification(current.title, reason.ifBlank { "Nagrywanie nie powiodło się." }).apply { flags = flags and Notification.FLAG_ONGOING_EVENT.inv() })
    }
    service.app.recordingRuntime.active.value = null
    // stopSelf(startId) stops the service only if no newer start request has arrived.
    withContext(Dispatchers.Main) {
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        service.stopSelf(startId)
    }
}
