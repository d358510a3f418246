package pl.calmeto.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Fires at a planned recording's start time. Re-checks the job against the
 * store before acting, so only a still-planned job is started; if delivery
 * comes after the job's end, the job is marked failed and advanced instead.
 * Runs under goAsync.
 */
class RecordingAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("id") ?: return
        // The finally block calls finish on every path, including the early returns.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val app = context.jankesApplication
                // An unknown id or a job no longer planned is ignored.
                val job = app.recordingStore.all().firstOrNull { it.id == id && it.planned } ?: return@launch
                // Allows a one-second early delivery: start 10_000 ms, now 9_200 still proceeds.
                if (System.currentTimeMillis() + 1_000 < job.startMs) return@launch // not due yet
                // Delivery at or after the end counts as missed.
                if (System.currentTimeMillis() >= job.endMs) {
                    // Too late to record: mark as failed and move on to the next occurrence.
                    app.recordingStore.save(job.copy(state = RecordingState.FAILED, reason = "Nie udało się uruchomić nagrywania w terminie."))
                    RecordingScheduler(context).advance(job)
                } else RecordingScheduler(context).start(job)
            } finally {
                pending.finish()
            }
        }
    }
}
