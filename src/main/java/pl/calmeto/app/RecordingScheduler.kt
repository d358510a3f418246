/*
 * Schedules, starts, cancels and reschedules recording jobs. enqueue saves a job and either starts
 * the foreground service at once or arms an exact alarm. advance queues the next daily occurrence
 * after a run ends or fails to start. restore reconciles stored jobs with the current process and
 * re-arms pending alarms. Only enqueue throws; the other paths record failures on the job instead.
 */
package pl.calmeto.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import java.io.File

class RecordingScheduler(private val context: Context) {
    private val alarms = context.getSystemService(AlarmManager::class.java)!!
    private val store get() = context.jankesApplication.recordingStore

    fun enqueue(job: RecordingJob) {
        if (!ReminderScheduler(context).hasNotifications())
            error("Włącz powiadomienia, aby widzieć i zatrzymać nagrywanie.")
        // Jobs starting within 2 s count as immediate and need no exact-alarm access; startMs =
        // now + 1500 starts at once.
        if (job.startMs > System.currentTimeMillis() + 2_000L && !ReminderScheduler(context).hasExactAccess())
            error("Włącz dokładne alarmy w ustawieniach uprawnień, aby zaplanować nagranie.")
        store.save(job, true)
        if (job.startMs <= System.currentTimeMillis() + 2_000L) start(job) else setAlarm(job)
    }
    /**
     * Request code 0 is shared, but the action carries the job id, so each job gets its own
     * PendingIntent, and cancel rebuilds the same one.
     */
    private fun pending(job: RecordingJob) = PendingIntent.getBroadcast(context, 0,
        Intent(context, RecordingAlarmReceiver::class.java).setAction("pl.calmeto.RECORD.${job.id}").putExtra("id", job.id),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    private fun setAlarm(job: RecordingJob) = alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, job.startMs, pending(job))

    fun start(job: RecordingJob) {
        try {
            if (!ReminderScheduler(context).hasNotifications())
                error("Powiadomienia są wyłączone. Nagrywanie nie zostało uruchomione.")
            ContextCompat.startForegroundService(context,
                Intent(context, RecordingService::class.java).setAction("START").putExtra("id", job.id))
        }
        catch (error: Exception) {
            // The exact class check keeps only messages from error(); subclasses of
            // IllegalStateException and other exceptions get the generic text.
            store.save(job.copy(state = RecordingState.FAILED,
                reason = if (error.javaClass == IllegalStateException::class.java) error.message.orEmpty()
                else "Android nie pozwolił uruchomić nagrywania w tle. Otwórz aplikację i sprawdź uprawnienia."))
            // A failed start still schedules the next daily occurrence.
            advance(job)
        }
    }

    fun cancel(job: RecordingJob) {
        alarms.cancel(pending(job))
        // An active job is stopped through the runtime instead of being marked CANCELLED here.
        if (job.active) context.jankesApplication.recordingRuntime.stop()
        else store.save(job.copy(state = RecordingState.CANCELLED))
        // Every other occurrence sharing the repeat key is cancelled too.
        if (job.repeatKey.isNotBlank()) store.cancelRepeats(job.repeatKey)
    }

    fun advance(job: RecordingJob) {
        // The reference time is the later of now and startMs; a null from nextDaily ends the chain
        // without saving.
        val next = job.nextDaily(maxOf(System.currentTimeMillis(), job.startMs)) ?: return
        try {
            store.save(next, true)
            // Without both permissions the just-saved occurrence is overwritten as FAILED.
            if (ReminderScheduler(context).hasExactAccess() && ReminderScheduler(context).hasNotifications()) setAlarm(next)
            else store.save(next.copy(state = RecordingState.FAILED, reason = "Brak zgody na alarmy lub powiadomienia. Zaplanuj ponownie po włączeniu uprawnień."))
        } catch (e: Exception) {
            store.save(next.copy(state = RecordingState.FAILED, reason = "Kolejny termin codzienny koliduje z innym nagraniem lub nie można go zapisać."))
        }
    }

    fun restore() {
        val now = System.currentTimeMillis()
        val runtime = context.jankesApplication.recordingRuntime
        store.all().forEach { job ->
            if (job.active && job.runToken != runtime.processToken) {
                // Recording left over from another process: keep what was already written.
                val measured = runCatching {
                    val parsed = Uri.parse(job.output)
                    // Only file: URIs are measured on disk; other schemes, or any exception, keep
                    // the stored count.
                    if (parsed.scheme == "file") File(parsed.path!!).length() else job.bytes
                }.getOrDefault(job.bytes)
                store.save(job.copy(bytes = maxOf(measured, job.bytes),
                    state = if (measured > 0 || job.output.isNotBlank()) RecordingState.PARTIAL else RecordingState.FAILED,
                    reason = "Nagrywanie przerwano po zamknięciu aplikacji lub restarcie urządzenia."))
                advance(job)
            } else if (job.planned && job.startMs <= now) {
                store.save(job.copy(state = RecordingState.FAILED,
                    reason = "Termin minął, gdy urządzenie lub aplikacja były niedostępne."))
                advance(job)
            } else if (job.planned && ReminderScheduler(context).hasNotifications() && ReminderScheduler(context).hasExactAccess()) setAlarm(job)
        }
    }
}
