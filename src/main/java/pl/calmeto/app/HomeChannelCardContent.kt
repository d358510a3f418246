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
            selected = model.isInSelectedList(entry),
            compact = true,
            modifier = Modifier
                .width(cardWidth)
                .testTag("home-channel-" + entry.id),
            onClick = remember(model, entry) { HomeChannelDetailAction(model = model, entry = entry) },
            onOptions = remember(model, entry) { HomeChannelOptionsAction(model = model, entry = entry) },
            model = model
        )
    }
}
