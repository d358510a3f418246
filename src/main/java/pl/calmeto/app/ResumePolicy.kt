package pl.calmeto.app

object ResumePolicy {
    fun completed(marked: Boolean, counted: Boolean, position: Long, duration: Long) =
        marked || counted || atCredits(position, duration)

    fun minimumPlayed(duration: Long): Long =
        if (duration > 0) minOf(600_000L, maxOf(5_000L, duration / 5)) else 600_000L

    fun atCredits(position: Long, duration: Long): Boolean =
        duration > 0 && position >= duration - minOf(300_000L, maxOf(1L, duration / 10))

    fun nextEpisodePrompt(position: Long, duration: Long): Boolean =
        duration > 0 && position >= duration - (duration / 30).coerceIn(20_000L, 90_000L)

    fun position(saved: Long, duration: Long, played: Long): Long =
        if (saved > 0L && played >= minimumPlayed(duration) && !atCredits(saved, duration)) saved else 0L
}
