/*
 * Two Compose dialogs let the viewer pick a version of a channel or of a movie or series, each
 * shown only while TvModel holds a matching request. The channel dialog opens on the version
 * remembered in the vault if it is still offered, scrolling to it and focusing it. The media
 * dialog focuses its first option and shows a progress bar while its request is loading.
 * Cancelling or dismissing clears the request through the model, and choosing an option passes it
 * to the model's select method.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun ChannelVersionDialog(model: TvModel) {
    // A null request renders nothing, so assigning channelVersionRequest on the model is what
    // opens this dialog and clearing it closes it.
    val request = model.channelVersionRequest ?: return
    // Keyed on the request, so each new request gets a fresh FocusRequester.
    val firstFocus = remember(request) { FocusRequester() }
    val remembered = model.vault.channelVersion(request.account, request.channel)
    // A remembered key that is no longer among the options falls back to the first option's key;
    // first() throws if the option list is empty.
    val initial =
        remembered
            ?.takeIf { key -> request.options.any { it.favouriteKey == key } }
            ?: request.options.first().favouriteKey
    // Starts the list scrolled so the preselected option is the first visible item.
    val initialIndex = request.options.indexOfFirst { it.favouriteKey == initial }.coerceAtLeast(0)
    val state = rememberLazyListState(initialFirstVisibleItemIndex = initialIndex)
    // List height grows with the option count and font scale, capped at 232.dp.
    val viewportHeight = (request.options.size * 58f * LocalDensity.current.fontScale).dp.coerceAtMost(232.dp)
    AlertDialog(
        onDismissRequest = { model.channelVersionRequest = null },
        confirmButton = {
            TextButton(
                onClick = { model.channelVersionRequest = null },
                modifier = Modifier.focusOutline().testTag("channel-version-cancel"),
            ) { Text("Anuluj") }
        },
        title = { Text(request.channel.displayTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Wybierz wersję kanału")
                Text(
                    "Oznaczenia jakości pochodzą z listy. RAW to wariant transmisji.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // For example, three options at font scale 1.0 give 174.dp, while five give
                // 290.dp, which is capped to 232.dp, so the list scrolls.
                LazyColumn(
                    modifier = Modifier.heightIn(max = viewportHeight),
                    state = state,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // LazyColumn requires these favouriteKey values to be unique within the list.
                    items(request.options, key = { it.favouriteKey }) { option ->
                        // The preferred version receives the initial focus.
                        val focusModifier =
                            if (option.favouriteKey == initial) Modifier.initialTvFocus(firstFocus) else Modifier
                        // The chosen option goes to the model, which decides what happens next.
                        TextButton(
                            onClick = { model.selectChannelVersion(option) },
                            modifier = focusModifier.focusOutline(),
                        ) { Text(option.displayTitle) }
                    }
                }
            }
        },
    )
}

/** The versions of a movie or series that TvModel.play found; choosing one plays it. */
@Composable
internal fun MediaVersionDialog(model: TvModel) {
    // As with channels, the dialog exists only while mediaVersionRequest is set.
    val request = model.mediaVersionRequest ?: return
    val firstFocus = remember(request) { FocusRequester() }
    AlertDialog(
        onDismissRequest = model::closeMediaVersions,
        confirmButton = {
            TextButton(onClick = model::closeMediaVersions, modifier = Modifier.focusOutline().testTag("media-version-cancel")) { Text("Anuluj") }
        },
        title = { Text(request.title.displayTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A blank note falls back to the default prompt.
                Text(request.note.ifBlank { "Wybierz wersję" })
                if (request.loading) LinearProgressIndicator()
                // Options sit in a plain Column with no scrolling, and only the first one takes
                // initial focus.
                request.options.forEachIndexed { index, option ->
                    TextButton(
                        onClick = { model.selectMediaVersion(option) },
                        modifier = (if (index == 0) Modifier.initialTvFocus(firstFocus) else Modifier).focusOutline(),
                    ) { Text(option.label) }
                }
            }
        },
    )
}
