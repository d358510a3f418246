package pl.calmeto.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager

/**
 * The guide shows a channel's programmes from the stand-in; a reminder on a coming programme sets an
 * alarm, is set again after a boot, and its alarm posts a notification that opens the channel in MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GuideReminderTest : AppHarness() {
    @Test @Config(qualifiers = "w960dp-h540dp-land-television")
    fun guideReminderAlarmNotifiesAndOpensTheChannel() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        preset("tv")
        launch()
        signIn()
        model().showGuide()
        click("guide-channel-1")
        await("programmes of Wiadomości 24") { model().guideData["1"].orEmpty().isNotEmpty() && texts().any { it.contains("· Wiadomości 24") } }

        // The clock can't be moved, so the lead reaches now: the alarm is due at once, as when the programme nears.
        val now = System.currentTimeMillis() / 1000
        val next = model().guideData["1"]!!.first { it.start > now }
        val channel = model().channels().first { it.id == "1" }
        val scheduler = ReminderScheduler(app)
        val reminder = scheduler.create(model().source!!, channel, next.title, next.start, ((next.start - now) / 60 + 1).toInt())
        scheduler.schedule(reminder)
        val manager = app.getSystemService(AlarmManager::class.java)!!
        val alarms = shadowOf(manager)
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(reminder.id, shadowOf(alarm.operation).savedIntent.getStringExtra("id"))

        // A boot drops alarms; ReminderRestoreReceiver sets it again.
        manager.cancel(alarm.operation!!)
        assertNull(alarms.peekNextScheduledAlarm())
        ReminderRestoreReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val restored = alarms.peekNextScheduledAlarm()!!

        ReminderReceiver().onReceive(app, shadowOf(restored.operation).savedIntent)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(next.title, posted.extras.getString("android.title"))
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals(reminder.target, open.getStringExtra("watch_target"))

        controller!!.newIntent(open)
        await("channel opened from the reminder") { model().selected?.id == "1" && model().screen == "browse" }
    }
}
