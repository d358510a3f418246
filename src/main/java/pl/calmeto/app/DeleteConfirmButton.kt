/*
 * Deletes a source on confirmation: a click disconnects first if that source is the active one,
 * removes it from the vault, bumps sourcesVersion, clears deleting and, on TV, moves focus to
 * addFocus.
 */
package pl.calmeto.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DeleteConfirmButton(
    model: TvModel,
    source: Source,
    tv: Boolean,
    scope: CoroutineScope,
    deleting: MutableState<Source?>,
    addFocus: FocusRequester,
) {
    // The keys leave out deleting and addFocus, so the remembered lambda keeps the instances it
    // captured when the keys last changed.
    val delete = remember(model, source, tv, scope) {
        {
            if (model.source?.sourceKey == source.sourceKey) model.disconnect()
            model.vault.removeSource(source)
            model.sourcesVersion += 1
            deleting.value = null
            if (tv) {
                scope.launch { requestAddFocus(addFocus) }
            }
            Unit
        }
    }
    TextButton(
        onClick = delete,
    ) { Text("Usuń") }
}
