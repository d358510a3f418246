/*
 * Builds a lambda giving the pending target's position in this row, or -1 when another row is
 * pending or the target is null or absent.
 */
package pl.calmeto.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private fun PendingRowIndex(
    pendingRow: MutableIntState,
    rowIndex: Int,
    positions: Map<String, Int>,
    pendingTarget: MutableState<String?>,
): () -> Int = {
    if (pendingRow.intValue >= 0 && pendingRow.intValue != rowIndex) {
        -1
    } else {
        pendingTarget.value
            ?.let(positions::get)
            ?: -1
    }
}
