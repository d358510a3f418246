package pl.calmeto.app

/**
 * Decyduje, czy należy automatycznie zsynchronizować katalog: domyślnie gdy ostatnia synchronizacja jest starsza niż 6 h, a po rozpoczętej próbie kolejna nie wcześniej niż po 30 minutach. Cofnięcie zegara traktowane jest jak upływ czasu.
 */
class CatalogSyncSchedule(
    private val interval: Long = 6 * 60 * 60 * 1000L,
    private val retry: Long = 30 * 60 * 1000L,
) {
    private var lastAttemptMs = 0L

    fun due(now: Long, lastSync: Long): Boolean {
        // A lastSync of 0 means never synced. A clock set back before lastSync also counts as
        // stale.
        val freshEnough = lastSync > 0 && now - lastSync < interval && now >= lastSync
        if (freshEnough) return false
        // An attempt at minute 0 blocks the next one until minute 30. A value of 0 means no
        // attempt yet.
        return lastAttemptMs <= 0 || now - lastAttemptMs >= retry || now < lastAttemptMs
    }

    fun started(now: Long) {
        lastAttemptMs = now
    }

    /** Kasuje zapamiętaną próbę, więc kolejna automatyczna nie czeka na upływ [retry]. */
    fun reset() {
        lastAttemptMs = 0L
    }
}
