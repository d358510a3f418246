/*
 * Launch counts as finished only when it is both revealed and ready; the restoring notice shows
 * for a saved account or a slow start.
 */
package pl.calmeto.app

internal object LaunchPolicy {
    const val RESTORE_NOTICE_MS = 300L
    const val REVEAL_MS = 450

    fun finished(revealed: Boolean, ready: Boolean): Boolean = revealed && ready

    fun restoringNotice(
        savedAccount: Boolean,
        slow: Boolean,
    ): Boolean = savedAccount || slow

}
