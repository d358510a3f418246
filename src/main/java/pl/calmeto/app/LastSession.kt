/*
 * Pairs an entry with its source key and a seen-at time.
 */
package pl.calmeto.app

internal data class LastSession(
    val sourceKey: String,
    val entry: Entry,
    val seenAt: Long = System.currentTimeMillis(),
)
