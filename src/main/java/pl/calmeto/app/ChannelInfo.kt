package pl.calmeto.app

/** Pure schedule model for the channel information banner. */
object ChannelInfo {
    data class State(val current: Programme?, val next: Programme?, val progress: Float, val remainingMinutes: Long)

    const val VISIBLE_MS = 4_000L

    fun of(programmes: List<Programme>, now: Long): State {
        val ordered = programmes.filter { it.end > it.start }.distinctBy { it.start to it.title }.sortedBy { it.start }
        val current = ordered.lastOrNull { it.isNow(now) }
        // The next programme must start after now and no earlier than the current one ends, so an
        // overlapping entry is never offered.
        val next = ordered.firstOrNull { it.start >= (current?.end ?: now) && it != current && it.start > now }
        // Remaining time rounds up to whole minutes. 61 left gives (61 + 59) / 60 = 2, and 60
        // gives 1.
        return State(current, next, current?.progress(now) ?: 0f, current?.let { (it.end - now + 59) / 60 } ?: 0L)
    }

    /** Show only when the tune epoch has changed since the banner was last shown. */
    fun shouldShow(epoch: Int, shownEpoch: Int): Boolean = epoch != shownEpoch

    fun timeRange(programme: Programme): String = "${clock(programme.start)}–${clock(programme.end)}"
}
