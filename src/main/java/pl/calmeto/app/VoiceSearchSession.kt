package pl.calmeto.app

/**
 * Remembers the playback state when a speech request starts and resumes only
 * when that same player still owns the same content.
 */
internal class VoiceSearchSession<T> {
    private data class Pending<T>(
        val player: T,
        val key: String?,
        val resume: Boolean
    )

    private var pending: Pending<T>? = null

    fun begin(player: T, key: String?, playing: Boolean): Boolean {
        // A second begin while one is pending is refused, so the state captured by the first
        // request is kept until finish.
        if (pending != null) return false
        pending = Pending(player, key, playing)
        return true
    }

    /**
     * Always consumes the pending request. Playback is resumed only for an empty
     * result and only when the same player instance and key are still current.
     */
    fun finish(
        query: String?,
        player: T,
        key: String?,
        resume: (T) -> Unit
    ): String? {
        val done = pending ?: return null
        pending = null
        // Whitespace-only text counts as an empty result, which is what allows a resume.
        val clean = query?.trim()?.takeIf { it.isNotEmpty() }
        // Compared by identity, so an equal but different player is not resumed; a null player is
        // never resumed.
        if (clean == null && done.resume && done.player != null && done.player === player && done.key == key) {
            resume(done.player)
        }
        return clean
    }

    val active: Boolean get() = pending != null
}
