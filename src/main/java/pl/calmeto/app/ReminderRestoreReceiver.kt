/*
 * Calls ReminderScheduler.restore when the system reports boot, an app update, a clock or timezone
 * change, or a change in exact-alarm permission, and ignores every other broadcast action.
 */
package pl.calmeto.app

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Restores Android-managed reminders after reboot or system time/timezone changes. */
class ReminderRestoreReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action in setOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
            )
        ) ReminderScheduler(context).restore()
    }
}
