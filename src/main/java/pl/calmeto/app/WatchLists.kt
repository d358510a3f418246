/*
 * Compose controls for watch lists that read and drive state held on TvModel: a button that
 * replays an entry from the beginning, a filter chip that opens the list picker, and a dialog
 * shared by three uses. With an entry, the dialog toggles that entry's membership in lists;
 * without one, it picks the list to filter by; in either case it can switch to creating a new
 * list. Which lists appear depends on model.listForChannels, so one dialog serves both channel
 * lists and title lists. The chip opens the dialog through model.openListFilter, and the dialog
 * leaves through model.closeLists.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RestartButton(model: TvModel, entry: Entry, modifier: Modifier = Modifier) {
    // Keyed on model and entry, so the same click lambda survives recomposition and is rebuilt
    // only when either changes.
    val play = remember(model, entry) {
        { model.play(entry, fromBeginning = true) }
    }
    CinemaIconButton(
        onClick = play,
        icon = Icons.Default.Replay,
        description = "Odtwórz od początku",
        modifier = modifier
            .focusOutline(CinemaSquare)
            .testTag("restart-playback"),
    )
}

@Composable
fun WatchListFilter(model: TvModel) {
    // In TV mode the chip gets a fixed 28dp height and a 12sp label instead of 14sp.
    val tv = LocalTvMode.current
    // Clicking never toggles the selection directly; it only opens the list filter, and the
    // selected state mirrors model.onlyFavourites.
    FilterChip(
        selected = model.onlyFavourites,
        onClick = remember(model) {
            { model.openListFilter() }
        },
        label = {
            Text(
                if (model.section != Section.LIVE) {
                    // With the filter on, show the name of the active list
                    if (model.onlyFavourites) {
                        // Falls back to the generic label when no list in watchLists has an id
                        // equal to activeListId; the LIVE section always shows "Ulubione" instead.
                        model.watchLists.firstOrNull { it.id == model.activeListId }?.name ?: "Moja lista"
                    } else {
                        "Moja lista"
                    }
                } else {
                    "Ulubione"
                },
                fontSize = if (tv) 12.sp else 14.sp,
            )
        },
        modifier = Modifier
            .then(if (tv) Modifier.height(28.dp) else Modifier)
            .focusOutline()
            .testTag("watch-list-filter"),
    )
}

@Composable
fun WatchListDialog(model: TvModel) {
    // Returning early drops the remembered state below from composition, so name, error and mode
    // start fresh each time the dialog opens.
    if (!model.listDialogOpen) return
    val entry = model.listEntry
    // Only lists whose channels flag matches the current mode are shown, so channel lists and
    // title lists never mix.
    val lists = model.watchLists.filter { it.channels == model.listForChannels }
    // With no matching lists the dialog opens straight into creation; the key resets the mode when
    // a different entry is shown.
    var creating by remember(entry, model.listDialogOpen) {
        mutableStateOf(lists.isEmpty())
    }
    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // A new requester for each mode, because the element that takes initial TV focus differs: the
    // dismiss button while creating, otherwise the first list (entry given) or the "all" button
    // (no entry).
    val listFocus = remember(creating) { FocusRequester() }
    val close = remember(model) {
        { model.closeLists() }
    }
    AlertDialog(
        onDismissRequest = close,
        title = {
            Text(
                if (creating) {
                    "Utwórz listę"
                } else if (entry != null) {
                    "Zapisz na liście"
                } else {
                    "Twoje listy"
                },
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (entry != null) {
                    Text(entry.displayTitle, style = MaterialTheme.typography.bodyMedium)
                }
                if (creating) {
                    Text(
                        if (lists.isEmpty()) {
                            "Nie masz jeszcze takiej listy. Nadaj jej nazwę."
                        } else {
                            "Nazwij nową listę, np. Na wieczór lub Dla dzieci."
                        },
                    )
                    OutlinedTextField(
                        value = name,
                        onValueChange = remember {
                            {
                                // Names are capped at 60 characters, and any edit clears the
                                // previous error.
                                name = it.take(60)
                                error = ""
                            }
                        },
                        label = { Text("Nazwa listy") },
                        isError = error.isNotBlank(),
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("watch-list-name"),
                    )
                    if (error.isNotBlank()) {
                        Text(error, color = MaterialTheme.colorScheme.error)
                    }
                } else {
                    // The "all" option exists only in filter mode; passing null clears the
                    // channel-list or title-list selection, then the dialog closes.
                    if (entry == null) {
                        TextButton(
                            onClick = remember(model) {
                                {
                                    if (model.listForChannels) {
                                        model.selectChannelList(null)
                                    } else {
                                        model.filterWatchList(null)
                                    }
                                    model.closeLists()
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .initialTvFocus(listFocus)
                                .focusOutline(),
                        ) {
                            Text(
                                if (model.listForChannels) {
                                    // The check mark marks the current state: no active channel
                                    // list, or the favourites filter off.
                                    if (model.activeChannelListId == null) "Cała lista TV ✓" else "Cała lista TV"
                                } else if (!model.onlyFavourites) "Wszystkie tytuły ✓" else "Wszystkie tytuły",
                            )
                        }
                    }
                    lists.forEachIndexed { index, item ->
                        val member = entry != null && model.isInWatchList(item, entry)
                        OutlinedButton(
                            onClick = remember(entry, model, item, member) {
                                {
                                    if (entry != null) {
                                        model.setListMembership(item.id, entry, !member)
                                    } else {
                                        if (model.listForChannels) {
                                            model.selectChannelList(item.id)
                                        } else {
                                            model.filterWatchList(item.id)
                                        }
                                        model.closeLists()
                                    }
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(if (entry != null && index == 0) Modifier.initialTvFocus(listFocus) else Modifier)
                                .focusOutline()
                                .testTag("watch-list-${item.id}"),
                        ) {
                            Text(
                                if (entry == null) {
                                    item.name
                                } else if (member) {
                                    "${item.name} ✓"
                                } else {
                                    "Dodaj do: ${item.name}"
                                },
                            )
                        }
                    }
                    TextButton(
                        onClick = remember(creating) {
                            {
                                // Entering creation always starts from an empty name.
                                creating = true
                                name = ""
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusOutline()
                            .testTag("watch-list-new"),
                    ) {
                        Text("+ Nowa lista")
                    }
                    if (entry != null) {
                        Text(
                            "Wybierz listę, aby dodać lub usunąć tytuł. Możesz zapisać go na kilku listach.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
        confirmButton = {
            if (creating) {
                Button(
                    onClick = remember(model, entry) {
                        {
                            // A null result clears the error; any returned string is shown under
                            // the name field.
                            error = model.createWatchList(name, entry).orEmpty()
                        }
                    },
                    enabled = name.isNotBlank(),
                    modifier = Modifier
                        .focusOutline()
                        .testTag("watch-list-create"),
                ) {
                    Text(if (entry == null) "Utwórz listę" else "Utwórz i dodaj")
                }
            } else {
                TextButton(
                    onClick = close,
                    modifier = Modifier.focusOutline(),
                ) { Text("Gotowe") }
            }
        },
        dismissButton = {
            TextButton(
                onClick = remember(creating, lists, model) {
                    {
                        // "Powrót" goes back to the list view only when there are lists to return
                        // to; if creation was forced by having none, it closes the dialog.
                        if (creating && lists.isNotEmpty()) {
                            creating = false
                            error = ""
                        } else {
                            model.closeLists()
                        }
                    }
                },
                modifier = Modifier
                    .then(if (creating) Modifier.initialTvFocus(listFocus) else Modifier)
                    .focusOutline()
                    .testTag("watch-list-dismiss"),
            ) {
                Text(if (creating) "Powrót" else "Anuluj")
            }
        },
    )
}
