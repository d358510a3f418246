/*
 * Tracks, in milliseconds, how long playback takes to start and how often and how long it stalls,
 * returning code and message pairs for the caller to report. begin resets all state for a new
 * playback. tick is polled to flag a start or stall that passes its limit, while ready ends the
 * start phase or closes an open stall. Stalls count only after the first ready, while playing and
 * not seeking, and seek or paused discard an open stall.
 */
package pl.calmeto.app

import kotlin.math.max

// Pomiar czasu startu odtwarzania i przerw na buforowanie.
class BufferingWatch(
    private val startLimit: Long = 20_000,
    private val stallLimit: Long = 15_000
) {
    private var startedAt = -1L
    private var ready = false
    private var startReported = false
    private var stallFrom = -1L
    private var stallReported = false
    private var seeking = false
    var stalls = 0; private set
    var stalled = 0L; private set
    var longest = 0L; private set

    fun begin(now: Long) {
        startedAt = now; ready = false; startReported = false; stallFrom = -1L
        seeking = false; stalls = 0; stalled = 0L; longest = 0L
    }

    fun seek() { seeking = true; stallFrom = -1L }

    fun buffering(now: Long, playing: Boolean) {
        if (ready && playing && !seeking && stallFrom < 0) { stallFrom = now; stallReported = false }
    }

    fun paused() { stallFrom = -1L }

    fun ready(now: Long): Pair<String, String>? {
        seeking = false
        if (!ready) {
            ready = true; val took = now - startedAt
            // This report is suppressed if tick already raised START_ZBYT_DLUGI. For example,
            // startedAt 0 and ready at 25000 give a 25 s report.
            return ("START_WOLNY" to "Start odtwarzania trwał ${took / 1000} s")
                .takeIf { startedAt >= 0 && took >= startLimit && !startReported }
        }
        if (stallFrom >= 0) {
            val length = now - stallFrom
            stalls++; stalled += length; longest = max(longest, length); stallFrom = -1L
        }
        return null
    }

    fun tick(now: Long): Pair<String, String>? {
        if (!ready && startedAt >= 0 && !startReported && now - startedAt >= startLimit) {
            startReported = true
            return "START_ZBYT_DLUGI" to "Odtwarzanie nie ruszyło przez ${(now - startedAt) / 1000} s (ładowanie)"
        }
        if (stallFrom >= 0 && !stallReported && now - stallFrom >= stallLimit) {
            stallReported = true
            return "BUFOROWANIE_DLUGIE" to "Buforowanie trwa ponad ${(now - stallFrom) / 1000} s bez przerwy"
        }
        return null
    }

    fun summary(now: Long): Pair<String, String>? {
        // Reports only with at least three stalls or 15 s stalled in total. For example, two
        // stalls totalling 16000 ms within a 30000 ms session are reported, with minutes coerced
        // from 0 to 1.
        if (stalls < 3 && stalled < 15_000) return null
        val minutes = ((now - startedAt) / 60_000).coerceAtLeast(1)
        val l = 1_000
        return "BUFOROWANIE" to
            "Przerwy na buforowanie: $stalls, łącznie ${stalled / l} s, najdłuższa ${longest / l} s, w ciągu $minutes min"
    }
}
