package pl.calmeto.app

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager

/** Job 12: a recording planned on a stand-in channel sets an exact alarm, and the alarm starts RecordingService. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordingTest : AppHarness() {
    @Test @Config(qualifiers = "w411dp-h891dp-port")
    fun plannedRecordingAlarmStartsTheRecordingService() {
        preset("phone")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        launch()
        signIn()
        val channel = model().catalog[Section.LIVE].orEmpty().first()
        val job = RecordingPolicy.planned(channel, model().source!!, null, 5, "app", wifiOnly = false, daily = false,
            now = System.currentTimeMillis() + 3_000)
        RecordingScheduler(app).enqueue(job)

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(job.startMs, alarm.triggerAtMs)
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        val delivered = shadowOf(alarm.operation).savedIntent
        assertEquals(RecordingAlarmReceiver::class.java.name, delivered.component?.className)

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
    }
}
