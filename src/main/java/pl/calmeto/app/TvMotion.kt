/*
 * Serialises key-driven actions on one coroutine. submit stores the newest action and starts a
 * loop job only when none is active, so at most one action runs at a time. keyDown and release
 * track key repeats, so letting go of a held key drops a queued action. cancel clears everything.
 */
package pl.calmeto.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TvMotion(private val scope: CoroutineScope) {
    private var pending: (suspend () -> Unit)? = null
    private var job: Job? = null
    val active: Boolean
        get() {
            val current = job
            return current != null && current.isActive
        }

    // Runs queued actions one at a time; a newer submission replaces one still waiting.
    fun submit(action: suspend () -> Unit) {
        pending = action
        if (active) return
        job = scope.launch {
            while (isActive) {
                // The loop ends when nothing is pending, so active turns false and the next submit
                // launches a new job.
                val next = pending ?: break
                pending = null
                next()
            }
        }
    }
    var repeating = false
        private set

    fun keyDown(repeatCount: Int) {
        repeating = repeatCount > 0
    }

    fun release() {
        // A queued action is dropped only when the key was held, so a single press still runs its
        // action.
        if (repeating) pending = null
        repeating = false
    }

    fun cancel() {
        pending = null
        job?.cancel()
        job = null
    }
}
