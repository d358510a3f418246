package pl.calmeto.app

import java.time.Instant
import java.time.ZoneId

/** Reminder schedule calculation. */
object ReminderPolicy {
    /** Returns the next daily start/trigger pair whose trigger is still after [nowEpoch]. */
    fun nextDaily(
        hour: Int,
        minute: Int,
        minutesBefore: Int,
        nowEpoch: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Pair<Long, Long> {
        require(hour in 0..23 && minute in 0..59 && minutesBefore in 0..60)
        var date = Instant.ofEpochSecond(nowEpoch).atZone(zone).toLocalDate()
        // Example: at 20:50, a 21:00 start with a 15-minute lead gives a 20:45 trigger, which has
        // passed, so tomorrow's 21:00 is used.
        while (true) {
            val start = date.atTime(hour, minute).atZone(zone).toEpochSecond()
            val trigger = start - minutesBefore * 60L
            if (trigger > nowEpoch) return start to trigger
            date = date.plusDays(1)
        }
    }

    /** Computes the exact alarm moment for a user-visible lead time, never earlier than one second from now. */
    fun trigger(startEpoch: Long, minutesBefore: Int, nowEpoch: Long): Long {
        require(startEpoch > nowEpoch) { "Program już się rozpoczął. Wybierz późniejszą godzinę." }
        require(minutesBefore >= 0)
        // Example: a start 5 minutes away with a 15-minute lead is clamped to now + 1 second.
        return (startEpoch - minutesBefore * 60L).coerceAtLeast(nowEpoch + 1L)
    }
}
