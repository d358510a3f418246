/*
 * Decides whether a playback error may trigger catalog recovery, throttling per account. The
 * optional store is read once, on the first transport error, and written after every grant; both
 * steps swallow failures.
 */
package pl.calmeto.app

class PlaybackCatalogRecovery(private val store: RecoveryStamps? = null, private val intervalMs: Long = 60_000L) {
    private val checked = linkedMapOf<String, Long>()
    private var loaded = store == null
    fun acquire(account: String, errorCode: Int, now: Long): Boolean = synchronized(this) {
        // Tylko bledy transportu, najwyzej raz na intervalMs dla danego konta (pamietane 8 ostatnich kont).
        if (!transport(errorCode)) return@synchronized false
        if (!loaded) { loaded = true; runCatching { store!!.load() }.getOrDefault(emptyMap()).entries.sortedBy { it.value }.forEach { checked[it.key] = it.value } }
        val previous = checked[account]
        // E.g. previous 100, interval 60_000: now 60_099 is refused, 60_100 granted; a negative
        // gap also grants.
        if (previous != null && now - previous in 0 until intervalMs) return@synchronized false
        checked.remove(account)
        checked[account] = now
        while (checked.size > 8) checked.remove(checked.keys.first())
        runCatching { store?.save(LinkedHashMap(checked)) }
        true
    }

    companion object {
        fun transport(errorCode: Int): Boolean = errorCode in 2_000..2_999
    }
}
