/*
 * Keeps watch reminders as a JSON array in private shared preferences and arms exact wake-up
 * alarms that send a broadcast to ReminderReceiver. create builds a reminder, and schedule checks
 * permissions, arms its alarm and persists it. deliver takes a reminder id, posts a notification
 * that opens MainActivity, then removes a one-off reminder or moves a daily one to its next slot.
 * restore rewrites the stored list and re-arms alarms. Times are stored as epoch seconds and
 * converted to milliseconds only for AlarmManager.
 */
package pl.calmeto.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.ZoneId
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

internal class ReminderScheduler(private val context: Context) {
    /**
     * The key "items" holds the whole list, and every store call overwrites it.
     */
    private val prefs = context.getSharedPreferences("frog_reminders", Context.MODE_PRIVATE)
    private val alarms = context.getSystemService(AlarmManager::class.java)!!

    /**
     * From API 33 the runtime POST_NOTIFICATIONS grant is also required; 0 is PERMISSION_GRANTED.
     */
    fun hasNotifications() = NotificationManagerCompat.from(context).areNotificationsEnabled() &&
        (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == 0)

    /**
     * Below API 31 exact alarms need no special access.
     */
    fun hasExactAccess() = Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms()

    /**
     * Malformed JSON or a missing required key empties the whole list instead of throwing. Missing
     * daily fields fall back to -1, which nextDaily replaces with the start's local time.
     */
    fun all(): List<WatchReminder> = runCatching {
        val array = JSONArray(prefs.getString("items", "[]"))
        array.objects().map { item ->
            WatchReminder(
                item.getString("id"), item.getString("title"), item.getString("subtitle"),
                item.getString("target"), item.getLong("start"), item.getLong("trigger"),
                item.optBoolean("daily", false), item.optInt("leadMinutes", 0),
                item.optInt("dailyHour", -1), item.optInt("dailyMinute", -1),
            )
        }
    }.getOrElse { emptyList() }.sortedBy { it.trigger }

    private fun store(items: List<WatchReminder>) {
        val array = JSONArray()
        items.forEach { item ->
            val json = JSONObject().put("id", item.id).put("title", item.title)
                .put("subtitle", item.subtitle).put("target", item.target)
                .put("start", item.start).put("trigger", item.trigger)
                .put("daily", item.daily).put("leadMinutes", item.leadMinutes)
                .put("dailyHour", item.dailyHour).put("dailyMinute", item.dailyMinute)
            array.put(json)
        }
        prefs.edit().putString("items", array.toString()).apply()
    }

    fun create(source: Source, entry: Entry, title: String, start: Long, minutesBefore: Int, daily: Boolean = false): WatchReminder {
        // deliver looks for "|LIVE|" in this target to choose the action label.
        val target = listOf(stableId(source.address + source.username), entry.section.name, entry.id, entry.parentId).joinToString("|")
        // The local hour and minute of start become the fixed daily time.
        val zone = Instant.ofEpochSecond(start).atZone(ZoneId.systemDefault())
        val nowSeconds = System.currentTimeMillis() / 1000
        // A daily reminder whose start has already passed moves to the next slot from
        // ReminderPolicy.nextDaily; the pair's first value is the start and its second is the
        // trigger.
        val firstStart = if (daily && start <= nowSeconds)
            ReminderPolicy.nextDaily(zone.hour, zone.minute, minutesBefore, nowSeconds).first
        else start
        val trigger = if (daily && start <= nowSeconds)
            ReminderPolicy.nextDaily(zone.hour, zone.minute, minutesBefore, nowSeconds).second
        else ReminderPolicy.trigger(firstStart, minutesBefore, nowSeconds)
        // Daily ids leave out start, so re-creating the same daily slot yields the same id and
        // replaces the stored entry; one-off ids include start.
        val id = if (daily) stableId("$target|$title|daily|${zone.hour}:${zone.minute}") else stableId("$target$start")
        return WatchReminder(id, title, entry.displayTitle, target, firstStart, trigger, daily, minutesBefore, zone.hour, zone.minute)
    }

    fun schedule(item: WatchReminder) {
        // Both checks throw before anything is armed or stored.
        if (!hasNotifications()) throw IllegalStateException("Powiadomienia są wyłączone.")
        if (!hasExactAccess()) throw IllegalStateException("Włącz zgodę na alarmy i przypomnienia.")
        setAlarm(item)
        // Replaces any entry with the same id and drops one-off reminders whose start is already
        // past.
        val remaining = all().filterNot { it.id == item.id }
            .filter { it.daily || it.start > System.currentTimeMillis() / 1000 } + item
        store(remaining)
    }

    /**
     * The action includes the id, so each reminder gets its own PendingIntent despite request code
     * 0, and cancel can rebuild a matching one.
     */
    private fun pending(item: WatchReminder): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java)
            .setAction("pl.calmeto.REMINDER.${item.id}")
            .putExtra("id", item.id)
        return PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun setAlarm(item: WatchReminder) {
        // Returns silently without access; the caller still stores the item.
        if (Build.VERSION.SDK_INT >= 31 && !alarms.canScheduleExactAlarms()) return
        alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.trigger * 1000, pending(item))
    }

    fun cancel(id: String) {
        // The alarm is cancelled only if the id is stored.
        all().firstOrNull { it.id == id }?.let { alarms.cancel(pending(it)) }
        store(all().filterNot { it.id == id })
    }

    fun restore() {
        val now = System.currentTimeMillis() / 1000
        // Past one-off reminders are dropped, and daily ones move to their next occurrence after
        // now.
        val normalized = all().mapNotNull { item ->
            if (item.daily) nextDaily(item, now) else item.takeIf { it.start > now }
        }
        store(normalized)
        if (!hasExactAccess() || !hasNotifications()) return
        // Past triggers are clamped to one second ahead, e.g. trigger 900 at now 1000 becomes
        // 1001.
        normalized.forEach { setAlarm(it.copy(trigger = it.trigger.coerceAtLeast(now + 1))) }
    }

    fun deliver(id: String) {
        val item = all().firstOrNull { it.id == id } ?: return
        // A firing more than two seconds before the stored trigger leaves the item untouched.
        if (System.currentTimeMillis() / 1000 + 2 < item.trigger) return
        // No notification when they are off or the programme started over an hour ago.
        if (!hasNotifications() || item.start < System.currentTimeMillis() / 1000 - 3600) {
            // Daily reminders still advance here even though no notification is shown.
            advanceOrCancel(item)
            return
        }
        val channel = NotificationChannel(
            "watch_reminders", "Przypomnienia o oglądaniu",
            NotificationManager.IMPORTANCE_HIGH,
        )
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
        val intent = Intent(context, MainActivity::class.java)
            .setAction("pl.calmeto.OPEN.$id")
            .putExtra("watch_target", item.target)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val openPending = PendingIntent.getActivity(context, 0, intent, flags)
        val body = "${item.subtitle} · ${clock(item.start)}"
        val notification = NotificationCompat.Builder(context, "watch_reminders")
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(item.title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openPending)
            .addAction(
                0, if (item.target.contains("|LIVE|")) "Włącz kanał" else "Otwórz",
                openPending,
            )
            .setAutoCancel(true)
            .build()
        try {
            // Using the id's hash means a repeat for the same reminder replaces its notification.
            // On SecurityException the item stays stored and is not advanced.
            NotificationManagerCompat.from(context).notify(id.hashCode(), notification)
        } catch (e: SecurityException) {
            return
        }
        advanceOrCancel(item)
    }

    private fun nextDaily(item: WatchReminder, now: Long): WatchReminder {
        val originalLocal = Instant.ofEpochSecond(item.start).atZone(ZoneId.systemDefault())
        // Out-of-range stored values, such as the default -1, fall back to the start's local time.
        val hour = item.dailyHour.takeIf { it in 0..23 } ?: originalLocal.hour
        val minute = item.dailyMinute.takeIf { it in 0..59 } ?: originalLocal.minute
        val next = ReminderPolicy.nextDaily(hour, minute, item.leadMinutes, now)
        return item.copy(start = next.first, trigger = next.second)
    }

    private fun advanceOrCancel(item: WatchReminder) {
        if (!item.daily) return cancel(item.id)
        // The later of now and start is used, so an early delivery still moves past the current
        // occurrence.
        val advanced = nextDaily(item, max(System.currentTimeMillis() / 1000, item.start))
        store(all().filterNot { it.id == item.id } + advanced)
        if (hasNotifications() && hasExactAccess()) setAlarm(advanced)
    }
}
