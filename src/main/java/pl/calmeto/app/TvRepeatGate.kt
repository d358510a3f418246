/*
 * Throttles held-key repeats. A new key code or a first press (repeats 0) is always accepted,
 * while later repeats must be at least interval milliseconds apart.
 */
package pl.calmeto.app

class TvRepeatGate(private val interval: Long = 150L) {
    private var activeKey = -1
    private var lastAcceptedAt = Long.MIN_VALUE

    fun accept(code: Int, repeats: Int, time: Long): Boolean {
        if (code != activeKey || repeats == 0) {
            activeKey = code
            lastAcceptedAt = time
            return true
        }
        // With the default 150, a repeat at 1100 after an acceptance at 1000 is rejected, while
        // one at 1150 passes.
        if (time - lastAcceptedAt < interval) return false
        lastAcceptedAt = time
        return true
    }

    fun release() {
        activeKey = -1
        lastAcceptedAt = Long.MIN_VALUE
    }
}
