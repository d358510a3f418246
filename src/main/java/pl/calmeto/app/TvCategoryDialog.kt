/*
 * Shows a dialog that lists group names as full-width buttons, with a close button below. The list
 * starts scrolled to the selected group, and that row's button gets focus once it is composed.
 * Picking a row passes its name to choose; dismissing the dialog or pressing the button calls
 * close.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Lets the user pick one of the channel groups; the list opens scrolled to the current one.
@Composable
fun TvCategoryDialog(groups: List<String>, selected: String, choose: (String) -> Unit, close: () -> Unit) {
    val focus = remember { FocusRequester() }
    // indexOf gives -1 for a name not in the list, so with groups [A, B] and selected C the index
    // becomes 0 and the first row is scrolled to and focused.
    val index = groups.indexOf(selected).coerceAtLeast(0)
    // The index is only read when the state is first created, so a later change of selection does
    // not scroll the list again.
    val state = rememberLazyListState(index)
    AlertDialog(close, {
        TextButton(close, Modifier.focusOutline()) { Text("Zamknij") }
    }, title = { Text("Wybierz kategorię") }, text = {
        LazyColumn(Modifier.heightIn(max = 360.dp), state) {
            itemsIndexed(groups) { i, group ->
                // The current group takes the initial focus.
                if (i == index) {
                    // This row also attaches the requester in its modifier below, so the request
                    // lands on its button.
                    LaunchedEffect(Unit) { focus.requestFocus() }
                }
                TextButton(
                    { choose(group) },
                    Modifier
                        .fillMaxWidth()
                        .then(if (i == index) Modifier.focusRequester(focus) else Modifier)
                        .focusOutline()
                ) {
                    // With duplicate names every match is bold, but only the first match gets
                    // focus.
                    Text(group, fontWeight = if (group == selected) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
    })
}
