package pl.calmeto.app

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager

/**
 * A recording planned on a stand-in channel sets an exact alarm, the alarm starts RecordingService, which
 * records the channel's HLS into playlist and segments until STOP (its notification opens the recordings screen);
 * RecordingRestoreReceiver re-arms a pending job.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordingTest : AppHarness() {
    @Test @Config(qualifiers = "w411dp-h891dp-port")
    fun plannedRecordingRecordsUntilStoppedAndIsRearmed() {
        preset("phone")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        launch()
        signIn()
        // The stand-in serves HLS for ".m3u8"; LiveTransportManager picks HLS by the entry's extension.
        val channel = model().catalog[Section.LIVE].orEmpty().first().copy(extension = "m3u8")
        val job = RecordingPolicy.planned(channel, model().source!!, null, 5, "app", wifiOnly = false, daily = false,
            now = System.currentTimeMillis() + 3_000)
        RecordingScheduler(app).enqueue(job)

        val alarmManager = app.getSystemService(AlarmManager::class.java)
        val alarm = shadowOf(alarmManager).scheduledAlarms.single()
        assertEquals(job.startMs, alarm.triggerAtMs)
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(RecordingAlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)

        await("start time") { System.currentTimeMillis() + 1_000 >= job.startMs }
        alarm.operation!!.send()
        val started = mutableListOf<Intent>()
        await("recording service started") {
            generateSequence { shadowOf(app).nextStartedService }.forEach(started::add)
            started.any { it.component?.className == RecordingService::class.java.name }
        }
        val intent = started.first { it.component?.className == RecordingService::class.java.name }
        assertEquals("START", intent.action)
        assertEquals(job.id, intent.getStringExtra("id"))

        // The service records the stand-in's live HLS into the recording folder.
        val service = Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1)
        fun stored() = app.recordingStore.all().single { it.id == job.id }
        await("recording") { stored().state == RecordingState.RECORDING }
        val folder = File(Uri.parse(stored().directory).path!!)
        fun segments() = folder.listFiles().orEmpty().filter { it.name.startsWith("segment-") && it.length() > 0 }
        // Past a playlist reload each new segment, a discontinuity in the stand-in's stream, is marked as one.
        await("segments written", 30) { segments().size >= 3 }
        assertTrue(File(folder, "nagranie.m3u8").readText().startsWith("#EXTM3U"))

        // The recording notification, sent to the activity, opens the recordings screen.
        val open = shadowOf(shadowOf(service.get()).lastForegroundNotification.contentIntent).savedIntent
        controller!!.newIntent(open)
        await("recordings screen") { model().screen == "recordings" && shows("Nagrania") }

        // STOP for that id ends it as a finished recording with its bytes saved.
        service.withIntent(Intent(app, RecordingService::class.java).setAction("STOP").putExtra("id", job.id)).startCommand(0, 2)
        await("stopped") { stored().state == RecordingState.DONE }
        assertTrue(stored().bytes > 0)
        val playlist = File(folder, "nagranie.m3u8").readText()
        assertTrue(playlist.endsWith("#EXT-X-ENDLIST\n") && segments().all { it.name in playlist })
        assertEquals(segments().size - 1, playlist.split("#EXT-X-DISCONTINUITY\n").size - 1)

        // A pending job whose alarm is gone (as after a reboot) is re-armed by RecordingRestoreReceiver.
        val later = RecordingPolicy.planned(channel, model().source!!, null, 5, "app", wifiOnly = false, daily = false,
            now = System.currentTimeMillis() + 3_600_000)
        RecordingScheduler(app).enqueue(later)
        shadowOf(alarmManager).scheduledAlarms.forEach { alarmManager.cancel(it.operation!!) }
        assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        await("alarm re-armed") { shadowOf(alarmManager).scheduledAlarms.singleOrNull()?.triggerAtMs == later.startMs }
    }
}
