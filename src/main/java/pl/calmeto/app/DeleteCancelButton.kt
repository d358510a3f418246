/*
 * Renders a cancel button that only sets the shared deleting state back to null, leaving the model
 * and stored sources untouched.
 */
package pl.calmeto.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun DeleteCancelButton(
    deleting: MutableState<Source?>,
) {
    val cancel = remember {
        { deleting.value = null; Unit }
    }
    TextButton(
        onClick = cancel,
    ) { Text("Anuluj") }
}
