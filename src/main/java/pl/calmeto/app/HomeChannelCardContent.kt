/*
 * Draws one channel as a fixed-width TvEntry card with poster set to false, and marks it favourite
 * when the model reports the entry is in the selected list; open sends the entry to model.detail
 * and toggle stores it as model.channelOptions.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp

internal class HomeChannelCardContent(
    private val entry: Entry,
    private val model: TvModel,
    private val cardWidth: Dp
) {
    @Composable
    operator fun invoke() {
        TvEntry(
            entry = entry,
            favourite = model.isInSelectedList(entry),
            poster = false,
            modifier = Modifier
                .width(cardWidth)
                .testTag("home-channel-" + entry.id),
            open = remember(model, entry) { HomeChannelDetailAction(model = model, entry = entry) },
            toggle = remember(model, entry) { HomeChannelOptionsAction(model = model, entry = entry) },
            model = model
        )
    }
}
