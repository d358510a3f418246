package pl.calmeto.app

import android.view.KeyEvent

// Klawisze kierunkowe przechodzą przez bramkę powtórzeń: UP zwalnia bramkę,
// a DOWN jest odrzucany, gdy bramka go nie przyjmie.
class TvDpadRepeats(interval: Long = 150L) {
    private val gate = TvRepeatGate(interval)

    fun drop(code: Int, action: Int, repeats: Int, time: Long): Boolean {
        val dpad = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN ||
            code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
        return when {
            !dpad -> false
            // Key up releases the gate and is never dropped itself.
            action == KeyEvent.ACTION_UP -> {
                gate.release()
                false
            }
            // Actions other than up and down pass; only down reaches the gate.
            action != KeyEvent.ACTION_DOWN -> false
            else -> !gate.accept(code, repeats, time)
        }
    }
}
