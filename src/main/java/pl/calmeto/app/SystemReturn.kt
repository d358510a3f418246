/*
 * Holds the targets recorded by leave until a paused call, so that the next resumed returns them
 * once and clears them.
 */
package pl.calmeto.app

class SystemReturn<T> {
    private var targets: List<T> = emptyList()
    private var left = false

    fun leave(vararg to: T) {
        targets = to.toList()
        left = false
    }

    fun cancel() {
        targets = emptyList()
        left = false
    }

    fun paused() {
        // Pausing with no targets recorded leaves the flag unset, so the later resumed returns an
        // empty list.
        if (targets.isNotEmpty()) left = true
    }

    fun resumed(): List<T> = if (left) targets.also { left = false; targets = emptyList() } else emptyList()
}
