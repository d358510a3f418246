/*
 * Tracks which parts of one item have been watched and counts a completed viewing once the merged
 * ranges cover at least 90% of the duration. Each call returns a new copy or the same instance, so
 * callers must keep the returned value.
 */
package pl.calmeto.app

/** One complete viewing cycle; a new cycle starts only when playback returns near zero. */
internal data class WatchCycle(
    val count: Int = 0,
    val counted: Boolean = false,
    val ranges: List<Pair<Long, Long>> = emptyList()
) {
    fun begin(position: Long, duration: Long): WatchCycle {
        // The restart threshold is the smaller of 30 s and 5% of the duration; for a duration of
        // 200_000 it is 10_000.
        val restart = counted && duration > 0 && position <= minOf(30_000L, duration / 20)
        return if (restart) copy(counted = false, ranges = emptyList()) else this
    }

    fun record(start: Long, end: Long, duration: Long): WatchCycle {
        // Spans longer than 3_500 are ignored, as are spans recorded after the cycle has been
        // counted.
        if (counted || duration <= 0 || start < 0 || end <= start || end - start > 3_500) return this
        val range = start.coerceAtMost(duration) to end.coerceAtMost(duration)
        if (range.second <= range.first) return this
        val merged = mutableListOf<Pair<Long, Long>>()
        for (item in (ranges + range).sortedBy { it.first }) {
            val last = merged.lastOrNull()
            if (last == null || item.first > last.second) merged += item
            else merged[merged.lastIndex] = last.first to maxOf(last.second, item.second)
        }
        val covered = merged.sumOf { it.second - it.first }
        // For example, a duration of 100_000 with 90_000 covered completes the cycle.
        val completed = covered.toDouble() / duration >= 0.90
        // Only the 200 longest ranges are kept, and they are then sorted by start again.
        return copy(
            counted = completed,
            count = count + if (completed) 1 else 0,
            ranges = merged.sortedByDescending { it.second - it.first }.take(200).sortedBy { it.first }
        )
    }
}
