/*
 * Records one planned live broadcast at a time as a foreground service, driven by start commands
 * that carry a recording id. onStartCommand goes to the foreground, then launches record on an IO
 * coroutine; record loads the planned job, checks its preconditions, leases the live transport,
 * and either attaches a TS file to a shared stream that it polls or hands an HLS manifest to a
 * writer. Progress goes through progress() into the runtime state, the store and the notification.
 * STOP commands, onTimeout and onDestroy set stopReason and userStop before cancelling the worker;
 * record's catch reads both, and finishRecording always runs last under NonCancellable.
 */
package pl.calmeto.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import java.io.File
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

class RecordingService : Service() {
    /**
     * The SupervisorJob keeps a failing child, such as one of the failure-marking launches, from
     * cancelling the scope and with it the recording worker.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var worker: Job? = null
    internal var wakeLock: PowerManager.WakeLock? = null
    /**
     * Both flags are volatile because main-thread callbacks write them and the IO coroutine reads
     * them in record's catch block; they are written before worker.cancel() so the catch sees the
     * final values.
     */
    @Volatile private var stopReason: String? = null
    @Volatile private var userStop = false
    internal val app: JankesApplication get() = jankesApplication
    internal val notifications: NotificationManager get() = getSystemService(NotificationManager::class.java)!!
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onCreate() {
        super.onCreate()
        notifications.createNotificationChannel(NotificationChannel("recordings", "Nagrywanie programów", NotificationManager.IMPORTANCE_LOW))
    }
    internal fun notification(title: String, text: String, id: String? = null): Notification {
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java).setAction("pl.calmeto.RECORDINGS"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(this, "recordings").setSmallIcon(R.drawable.notification_icon).setContentTitle(title).setContentText(text).setContentIntent(open).setSilent(true).setOngoing(true).setCategory(NotificationCompat.CATEGORY_SERVICE).setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        if (id != null) {
            // The id is also put in the data URI because Intent equality ignores extras, so
            // without it stop intents for different recordings would share one PendingIntent under
            // request code 0.
            val stop = PendingIntent.getService(this, 0, Intent(this, RecordingService::class.java).setAction("STOP").setData(Uri.parse("jankes-record:$id")).putExtra("id", id), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            builder.addAction(0, "Zatrzymaj", stop)
        }
        return builder.build()
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getStringExtra("id")
        if (intent?.action == "STOP") {
            // A stop only cancels when its id matches the active recording; userStop then makes
            // the cancelled run count as finished rather than failed.
            if (id != null && app.recordingRuntime.active.value?.id == id) { userStop = true; stopReason = "Zatrzymano przez użytkownika."; worker?.cancel(); return START_NOT_STICKY }
            // A stop with no running worker simply ends this start request.
            if (worker?.isActive != true) stopSelf(startId)
            return START_NOT_STICKY
        }
        if (id == null) { stopSelf(startId); return START_NOT_STICKY }
        // A repeated start for the active id is ignored; the different-id case below fails that
        // planned job and advances the scheduler.
        if (worker?.isActive == true) {
            // Only one recording runs at a time; a second planned one is marked as failed.
            if (app.recordingRuntime.active.value?.id != id) scope.launch { runCatching { app.recordingStore.all().firstOrNull { it.id == id && it.planned }?.let { bookedWork -> val failedWork = bookedWork.copy(state = RecordingState.FAILED, reason = "Trwa inne nagrywanie na tym urządzeniu."); app.recordingStore.save(failedWork); RecordingScheduler(this@RecordingService).advance(bookedWork) } } }
            return START_NOT_STICKY
        }
        // On API 29+, TV devices use the media-playback foreground type and others use data-sync.
        val tv = getSystemService(UiModeManager::class.java)!!.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        // If startForeground throws, the job is marked failed in the background and the service
        // stops instead of recording outside the foreground.
        try { if (Build.VERSION.SDK_INT >= 29) startForeground(6401, notification("Jankes TV", "Przygotowanie nagrywania…", id), if (tv) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) else startForeground(6401, notification("Jankes TV", "Przygotowanie nagrywania…", id)) } catch (exception: Exception) {
            scope.launch { runCatching { app.recordingStore.all().firstOrNull { it.id == id }?.let { foregroundRejectedWork -> val failedWork = foregroundRejectedWork.copy(state = RecordingState.FAILED, reason = "Android nie pozwolił rozpocząć nagrywania. Sprawdź limit pracy w tle i uprawnienia."); app.recordingStore.save(failedWork); RecordingScheduler(this@RecordingService).advance(foregroundRejectedWork) } } }
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Resetting here keeps a reason or user-stop flag from an earlier run from leaking into
        // this one.
        stopReason = null; userStop = false
        worker = scope.launch { record(id, startId) }
        return START_NOT_STICKY
    }
    /**
     * Branches are checked in order and the first match wins: "HTTP_403" yields the
     * provider-rejection text, and a message containing "://" is replaced even if it starts with a
     * listed prefix, because that check comes first.
     */
    internal fun message(error: Exception): String {
        val text = error.message.orEmpty()
        return when {
            error is SecurityException -> "Utracono dostęp do folderu nagrania. Podłącz USB lub wybierz folder ponownie."
            text.contains("NO_SPACE") || text.contains("ENOSPC", true) -> "Zabrakło miejsca na nagranie. Zachowano zapisaną część."
            text in setOf("HTTP_401", "HTTP_403") -> "Dostawca odrzucił transmisję. Sprawdź konto i limit aktywnych połączeń."
            text == "HLS_GAP" -> "Dostawca nie udostępnił kolejnego fragmentu transmisji. Zachowano zapisaną część."
            text == "RANGE_UNSUPPORTED" -> "Serwer nie obsługuje zakresów potrzebnych do zapisu tej transmisji HLS."
            error is SocketTimeoutException -> "Dostawca zbyt długo nie przesyłał danych. Zachowano zapisaną część."
            error is UnknownHostException -> "Nie można połączyć się z serwerem. Sprawdź dostęp do internetu."
            // Messages carrying addresses are never shown as they are.
            text.contains("://") -> "Zapis został przerwany. Sprawdź połączenie, wolne miejsce i dostęp do folderu lub USB."
            // Known user-facing prefixes pass through, cut to 240 characters.
            listOf("Nagrywanie", "Ten kanał", "Źródło", "Lista HLS", "Materiały", "Fragment", "Dostawca", "Nie można", "Za mało", "Odtwarzany", "Na tym", "Osiągnięto", "Brak zgody", "Konto", "Nieprawidłowy klucz").any(text::startsWith) -> text.take(240)
            else -> "Zapis został przerwany. Sprawdź połączenie, wolne miejsce i dostęp do folderu lub USB."
        }
    }
    /**
     * error() throws IllegalStateException, and message() passes the text through because it
     * starts with "Nagrywanie".
     */
    internal fun policy(job: Ref.ObjectRef<RecordingJob>) {
        if (job.element.wifiOnly && NetworkDataPolicy.isMetered(this)) error("Nagrywanie zatrzymano po przełączeniu na sieć z limitem danych. W ustawieniach wybrano tylko Wi-Fi.")
    }
    /**
     * Each call publishes the new byte count. Both timestamps start at 0, so the first call saves
     * and notifies; after that, saving is throttled to every 30 s and the notification to every 5
     * s.
     */
    internal fun progress(bytes: Ref.LongRef, job: Ref.ObjectRef<RecordingJob>, lastPersist: Ref.LongRef, lastNotice: Ref.LongRef, id: String, written: Long) {
        bytes.element = written; job.element = job.element.copy(bytes = written); app.recordingRuntime.active.value = job.element
        val current = System.currentTimeMillis()
        if (current - lastPersist.element >= 30_000) { app.recordingStore.save(job.element); lastPersist.element = current }
        if (current - lastNotice.element >= 5_000) { notifications.notify(6401, notification(job.element.title, "Nagrywanie · ${dataSize(bytes.element)}", id)); lastNotice.element = current }
    }
    /**
     * The nullable locals hold whatever got created, so the finally block can release exactly
     * those resources even when setup fails midway.
     */
    private suspend fun record(id: String, startId: Int) {
        var job: RecordingJob? = null
        var liveLease: LiveTransportManager.RecordingLease? = null
        var stream: SharedTsStream? = null
        var writer: HlsRecordingWriter? = null
        val bytes = Ref.LongRef(); var failure = ""; var finished = false
        try {
            // If the job is missing or no longer planned, this returns quietly with job still
            // null, and cleanup still runs.
            val stableJob = app.recordingStore.all().firstOrNull { it.id == id && it.planned } ?: return
            job = stableJob
            val source = Vault(this).sources().firstOrNull { it.sourceKey == stableJob.sourceKey } ?: error("Konto użyte do zaplanowania nagrania nie jest już zapisane. Zaloguj się ponownie.")
            // require throws IllegalArgumentException; these texts start with accepted prefixes,
            // so users see them unchanged.
            require(stableJob.endMs > System.currentTimeMillis()) { "Nagrywanie nie może rozpocząć się po końcu audycji." }
            require(ReminderScheduler(this).hasNotifications()) { "Brak zgody na powiadomienia potrzebne do nagrywania." }
            if (stableJob.wifiOnly && NetworkDataPolicy.isMetered(this)) error("Nagrywanie ustawiono tylko przez Wi-Fi. Ta sieć ma limit danych.")
            // Downloads in these states collide with a recording.
            require(Downloads(this, Vault(this)).all().none { it.status in setOf(1, 2, 4) }) { "Nagrywanie koliduje z pobieraniem. Zakończ lub anuluj pobieranie w zakładce Pobrane." }
            val recorded = stableJob.entry.let { it.copy(url = Repository.streamUrl(source, "live", it.id, it.extension)) }
            // Stamping the job with the runtime's process token ties this run to the current
            // process.
            job = stableJob.copy(state = RecordingState.STARTING, runToken = app.recordingRuntime.processToken)
            app.recordingStore.save(job!!)
            app.recordingRuntime.active.value = job
            liveLease = app.liveTransport.record(source, recorded)
            val lease = liveLease
            val hlsMetadata = lease.root.hls?.recordingManifest()
            // Without an HLS recording manifest the lease must yield a transport stream, which
            // requireTransportStream checks before any file is created.
            if (hlsMetadata == null) { stream = lease.root.ts(); stream!!.requireTransportStream() }
            val target = RecordingTarget(this, job!!.folder, id, job!!.title)
            if (hlsMetadata != null) {
                // The HLS writer keeps its journal at filesDir/recording-journals/<id>.m3u8.
                val activeWriter = HlsRecordingWriter(this, target, lease.root.hls!!, hlsMetadata, File(filesDir, "recording-journals/$id.m3u8"))
                writer = activeWriter
                job = job!!.copy(state = RecordingState.RECORDING, output = activeWriter.output.toString(), directory = target.directoryUri.toString())
            } else {
                val uri = target.create("nagranie.ts", "video/mp2t")
                stream!!.attachRecording(target.output(uri))
                job = job!!.copy(state = RecordingState.RECORDING, output = uri.toString(), directory = target.directoryUri.toString())
            }
            app.recordingStore.save(job!!)
            app.recordingRuntime.active.value = job
            app.deviceReports.update("recording-$id", source, "recording")
            // The wake-lock timeout is the remaining time plus 2 minutes, clamped to between 1
            // minute and 26 hours; 30 minutes left gives 32 minutes, while a past end still gives
            // 60 s.
            val wake = getSystemService(PowerManager::class.java)!!.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "JankesTV:recording").apply { acquire((job!!.endMs - System.currentTimeMillis() + 120_000).coerceIn(60_000, 26L * 60 * 60 * 1_000)) }
            wakeLock = wake
            // The Ref wrappers let the policy and progress actions read and replace the same job
            // and byte count that record passes to finishRecording.
            val shared = Ref.ObjectRef<RecordingJob>().apply { element = job }
            val policy = RecordPolicyAction(shared, this)
            // The last persist and notice times start at zero, so the first pass saves and notifies.
            val progress = RecordProgressAction(bytes, shared, this, Ref.LongRef(), Ref.LongRef(), id)
            val activeWriter = writer
            if (activeWriter == null) {
                val tracked = stream!!
                // Each 250 ms pass checks the network policy, rethrows a stream write error,
                // publishes progress, and stops early if the source ended.
                while (System.currentTimeMillis() < job!!.endMs) {
                    policy()
                    tracked.recordingError?.let { throw it }
                    progress(tracked.recordingBytes)
                    if (tracked.finished) { failure = "Źródło zakończyło transmisję przed zaplanowanym końcem nagrania."; break }
                    delay(250)
                }
                // This counts as finished if the loop ran to within 1 s of the planned end; an
                // early source end sets the failure and leaves it false.
                finished = System.currentTimeMillis() >= job!!.endMs - 1000
            } else {
                activeWriter.run(job!!.endMs, policy, progress)
                // For HLS, the run is finished unless the source ended more than 2 s before the
                // planned end.
                finished = !activeWriter.sourceEnded || System.currentTimeMillis() >= job!!.endMs - 2_000
                if (!finished) failure = "Źródło zakończyło transmisję przed zaplanowanym końcem nagrania."
            }
        } catch (cancelled: CancellationException) { failure = stopReason ?: "Nagrywanie przerwano przez system."; finished = userStop
        } catch (error: Exception) { failure = message(error) }
        finally {
            // NonCancellable lets the cleanup suspend and complete even though this coroutine is
            // already cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                finishRecording(stream, bytes.element, writer, this@RecordingService, id, job, finished, failure, liveLease, startId)
            }
        }
    }
    /**
     * onTimeout clears userStop so the cut-off run counts as interrupted, then drops the
     * foreground state and stops the service.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopReason = "Android zakończył nagrywanie po osiągnięciu limitu pracy w tle. Zachowano zapisaną część."; userStop = false; worker?.cancel(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
    }
    override fun onDestroy() {
        // A reason already set by a stop or timeout is kept; only otherwise is a system
        // interruption recorded.
        if (worker?.isActive == true) { if (stopReason == null) stopReason = "Nagrywanie przerwano przez system."; worker?.cancel() }
        // Cancelling the scope also ends any failure-marking launches still pending.
        scope.cancel()
        super.onDestroy()
    }
}
