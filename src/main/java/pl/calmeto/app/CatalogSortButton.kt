/*
 * Renders the catalog's sort control: an outlined button that opens a dropdown of
 * CatalogSort.options, plus a reshuffle button while shuffle is the active mode. Choosing an
 * option stores the mode in model.settings under a per-section key and clears model.frequentFirst.
 * It then either reshuffles the catalog or resets its position. The button label and the
 * pre-focused menu item both follow model.catalogSortMode(). The local open flag is shared by the
 * button, the menu and every option handler.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CatalogSortButton(model: TvModel) {
    // When tv is true, the buttons use a 28dp height, tighter padding and smaller text.
    val tv = LocalTvMode.current
    var open by remember { mutableStateOf(false) }
    val current = model.catalogSortMode()
    // A single remembered requester, attached only to the item whose mode equals current, so at
    // most one item carries it.
    val selectedFocus = remember { FocusRequester() }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            OutlinedButton(
                onClick = { open = true },
                modifier = Modifier.then(if (tv) Modifier.height(28.dp) else Modifier).focusOutline().testTag("catalog-sort"),
                contentPadding = if (tv) PaddingValues(horizontal = 10.dp, vertical = 0.dp) else ButtonDefaults.ContentPadding,
            ) {
                Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = null, modifier = Modifier.size(17.dp))
                Spacer(Modifier.width(5.dp))
                // Falls back to "Sortuj" when the mode is "default" or has no matching entry in
                // options; otherwise it shows the matching pair's second element.
                Text(
                    text = if (current == "default") "Sortuj" else (CatalogSort.options.find { it.first == current }?.second ?: "Sortuj"),
                    fontSize = if (tv) 12.sp else 14.sp,
                )
            }
            // Dismissing only closes the menu; the sort mode stays as it was.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // In the LIVE section the shuffle entry is filtered out, so shuffle cannot be
                // chosen there from this menu.
                CatalogSort.options.filter { !(model.section == Section.LIVE && it.first == "shuffle") }.forEach { (mode, label) ->
                    val onSelect = remember(model, mode) {
                        {
                            // The key is per section, for example "sort-LIVE", so each section
                            // keeps its own mode; the handler is remembered per model and mode.
                            model.settings.put("sort-" + model.section.name, mode)
                            model.frequentFirst = false
                            // Choosing shuffle again while it is already active still produces a
                            // new order.
                            if (mode == "shuffle") model.reshuffleCatalog() else model.resetCatalogPosition()
                            open = false
                        }
                    }
                    // The item matching the current mode gets initialTvFocus with selectedFocus.
                    DropdownMenuItem(
                        text = { Text(label, fontSize = if (LocalTvMode.current) 13.sp else 14.sp, maxLines = 1) },
                        onClick = onSelect,
                        modifier = Modifier
                            .then(if (mode == current) Modifier.initialTvFocus(selectedFocus) else Modifier)
                            .testTag("sort-option-$mode"),
                    )
                }
            }
        }
        // Hidden on the "search" screen even when the mode is shuffle.
        if (current == "shuffle" && model.screen != "search") {
            val onReshuffle = remember(model) { { model.reshuffleCatalog() } }
            TextButton(
                onClick = onReshuffle,
                modifier = Modifier.then(if (tv) Modifier.height(28.dp) else Modifier).focusOutline().testTag("catalog-reshuffle"),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
            ) {
                Icon(Icons.Filled.Shuffle, contentDescription = null, modifier = Modifier.size(17.dp))
                Spacer(Modifier.width(5.dp))
                Text("Przetasuj", fontSize = if (tv) 12.sp else 14.sp)
            }
        }
    }
}
