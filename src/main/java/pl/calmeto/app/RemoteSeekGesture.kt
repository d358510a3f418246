/*
 * Recognises a double press: two non-repeated presses in one direction within windowMs return true
 * on the second, and a key repeat clears the state.
 */
package pl.calmeto.app

internal class RemoteSeekGesture(private val windowMs: Long = 320L) {
    private var previous = 0
    private var at = Long.MIN_VALUE

    fun press(direction: Int, timeMs: Long, repeated: Boolean): Boolean {
        if (repeated) { reset(); return false }
        if (previous == direction && timeMs >= at && timeMs - at <= windowMs) {
            reset()
            return true
        }
        previous = direction
        at = timeMs
        return false
    }

    fun reset() { previous = 0; at = Long.MIN_VALUE }
}
