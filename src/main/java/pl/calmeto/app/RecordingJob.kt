/*
 * Models one planned or running recording as an immutable value and derives scheduling facts from
 * it: whether it is waiting or under way, whether its time window overlaps another job, and when
 * its next daily repeat starts.
 */
package pl.calmeto.app

import java.time.Instant
import java.time.ZoneId
import java.util.UUID

data class RecordingJob(
    val id: String = UUID.randomUUID().toString(),
    val sourceKey: String,
    val entry: Entry,
    val title: String,
    val startMs: Long,
    val endMs: Long,
    val folder: String = "app",
    val wifiOnly: Boolean = true,
    val daily: Boolean = false,
    val repeatKey: String = "",
    val dailyHour: Int = -1,
    val dailyMinute: Int = -1,
    val state: RecordingState = RecordingState.PLANNED,
    val output: String = "",
    val bytes: Long = 0,
    val reason: String = "",
    val directory: String = "",
    val runToken: String = ""
) {
    val active: Boolean get() = state in setOf(RecordingState.STARTING, RecordingState.RECORDING)
    val planned: Boolean get() = state == RecordingState.PLANNED

    /**
     * Uses a half-open overlap test, so 10:00–11:00 and 11:00–12:00 do not clash. A job never
     * clashes with itself, and it counts only when both sides are planned or active.
     */
    fun conflicts(other: RecordingJob): Boolean =
        id != other.id && (planned || active) && (other.planned || other.active) &&
            startMs < other.endMs && other.startMs < endMs

    fun nextDaily(nowMs: Long, zone: ZoneId = ZoneId.systemDefault()): RecordingJob? {
        if (!daily) return null
        val previous = Instant.ofEpochMilli(startMs).atZone(zone)
        // An hour or minute of -1, or any value out of range, falls back to the local time of the
        // previous start.
        val hour = dailyHour.takeIf { it in 0..23 } ?: previous.hour
        val minute = dailyMinute.takeIf { it in 0..59 } ?: previous.minute
        var next = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate().atTime(hour, minute).atZone(zone)
        // A time equal to nowMs also rolls over to tomorrow, so the new start is always after
        // nowMs.
        if (next.toInstant().toEpochMilli() <= nowMs) {
            next = next.toLocalDate().plusDays(1).atTime(hour, minute).atZone(zone)
        }
        val duration = endMs - startMs
        return copy(
            id = UUID.randomUUID().toString(),
            startMs = next.toInstant().toEpochMilli(),
            endMs = next.toInstant().toEpochMilli() + duration,
            repeatKey = repeatKey.ifBlank { id },
            dailyHour = hour, dailyMinute = minute,
            state = RecordingState.PLANNED, output = "", bytes = 0, reason = "", directory = "", runToken = ""
        )
    }
}
