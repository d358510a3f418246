/*
 * Draws a fixed-width "more" card, tagged home-more-LIVE and with channel set to true, whose
 * action calls model.tab with Section.LIVE.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp

internal class HomeMoreLiveCardContent(
    private val cardWidth: Dp,
    private val model: TvModel
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        HomeMoreCard(
            modifier = Modifier
                .width(cardWidth)
                .testTag("home-more-LIVE"),
            channel = true,
            more = remember(model) { { model.tab(Section.LIVE) } }
        )
    }
}
