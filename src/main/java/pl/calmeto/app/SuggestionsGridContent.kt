/*
 * Shows post-play suggestions as a fixed-column lazy vertical grid with up to two sections, other
 * parts and then similar titles. invoke builds the grid content and calls section once for each
 * list. Each non-empty section adds a full-width heading and one tile per entry: a TvEntry on TV,
 * or a MobilePoster otherwise. Focus is wired per tile. When nothing follows, the first tile of
 * the first non-empty section carries firstFocus and flips firstPlaced once laid out, so focus can
 * be requested only after the tile exists. Up from that section's top row goes to returnFocus.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SuggestionsGridContent(
    private val columns: Int,
    private val state: LazyGridState,
    private val tv: Boolean,
    private val following: Entry?,
    private val returnFocus: FocusRequester,
    private val model: TvModel,
    private val select: (Entry) -> Unit,
    private val posterHeight: Float,
    private val titleHeight: Float,
    private val titles: RelatedTitles,
    private val firstFocus: FocusRequester,
    private val firstPlaced: MutableState<Boolean>,
) {
    /**
     * Reads the grid settings and callbacks held by the constructor; firstFocus and firstPlaced
     * are owned by the caller and shared with the tiles.
     */
    @Composable
    operator fun invoke() {
        // The content lambda is remembered on the listed keys, so the grid's item list is rebuilt
        // only when one of them changes.
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier.fillMaxSize().testTag("postplay-suggestions"),
            state = state,
            contentPadding = PaddingValues(4.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            content = remember(tv, following, columns, returnFocus, model, select, posterHeight, titleHeight, titles) {
                {
                    section(
                        tv,
                        following,
                        firstFocus,
                        columns,
                        returnFocus,
                        model,
                        select,
                        posterHeight,
                        titleHeight,
                        firstPlaced,
                        "Pozostałe części",
                        titles.parts,
                        true
                    )
                    // This section counts as first only when the parts list is empty, so exactly
                    // one section takes initial focus and the Up routing.
                    section(
                        tv,
                        following,
                        firstFocus,
                        columns,
                        returnFocus,
                        model,
                        select,
                        posterHeight,
                        titleHeight,
                        firstPlaced,
                        "Może Ci się spodobać",
                        titles.similar,
                        titles.parts.isEmpty()
                    )
                }
            },
        )
    }

    private fun LazyGridScope.section(
        tv: Boolean,
        following: Entry?,
        firstFocus: FocusRequester,
        columns: Int,
        returnFocus: FocusRequester,
        model: TvModel,
        select: (Entry) -> Unit,
        posterHeight: Float,
        titleHeight: Float,
        firstPlaced: MutableState<Boolean>,
        label: String,
        entries: List<Entry>,
        first: Boolean
    ) {
        // An empty section adds neither heading nor tiles, which is why the similar section takes
        // over as first when parts is empty.
        if (entries.isEmpty()) return
        // The label is part of the key, so the two headings keep distinct keys. maxLineSpan makes
        // the heading fill a whole row whatever columns is.
        item(key = "heading-$label", span = { GridItemSpan(maxLineSpan) }) {
            Text(label, color = Color.White, fontSize = (if (tv) 19 else 17).sp, fontWeight = FontWeight.SemiBold)
        }
        // Lazy grid keys must be unique, so a favouriteKey repeated in either section, or shared
        // across both, breaks the grid.
        items(
            count = entries.size,
            key = { entries[it].favouriteKey }
        ) { index ->
            val item = entries[index]
            // Only the very first tile takes the initial focus when nothing follows
            val focusModifier = if (first && index == 0 && following == null) {
                // The remembered listener keeps one lambda instance across recompositions; it only
                // ever sets firstPlaced to true and never resets it.
                Modifier
                    .focusRequester(firstFocus)
                    .onGloballyPositioned(remember { firstPlacedListener(firstPlaced) })
            } else {
                Modifier
            }
            // The properties depend only on position and focus targets. With columns 3 in the
            // first section, indices 0 to 2 send Up to returnFocus, and index 3 keeps the default.
            val focusProperties = remember(columns, index, returnFocus, first, following) {
                tileFocusProperties(
                    index,
                    columns,
                    returnFocus,
                    first,
                    following,
                    firstFocus
                )
            }
            val tileModifier = Modifier
                .fillMaxWidth()
                .then(focusModifier)
                .focusProperties(focusProperties)
                .testTag("postplay-title-${item.favouriteKey}")
            // The TV tile gets a favourite toggle and a continue flag from model; the mobile
            // poster receives only the select action.
            if (tv) {
                TvEntry(
                    entry = item,
                    favourite = model.isFavourite(item),
                    poster = true,
                    modifier = tileModifier,
                    open = remember(select, item) { selectAction(select, item) },
                    toggle = remember(model, item) { modelAction(model, item) },
                    posterHeight = posterHeight.dp,
                    continuing = model.canContinue(item),
                    model = model,
                    titleSlotHeight = titleHeight.dp,
                )
            } else {
                MobilePoster(item, model, tileModifier, remember(select, item) { selectAction(select, item) })
            }
        }
    }
}

/** Reports that the first tile is laid out, so the first focus can be requested. */
private fun firstPlacedListener(firstPlaced: MutableState<Boolean>): (LayoutCoordinates) -> Unit = { firstPlaced.value = true }

/**
 * Binds an entry into a no-argument callback; call sites remember it keyed on select and item.
 */
private fun selectAction(select: (Entry) -> Unit, item: Entry): () -> Unit = { select(item) }

/**
 * Binds an entry to model.toggle the same way, giving the TV tile a no-argument favourite toggle.
 */
private fun modelAction(model: TvModel, item: Entry): () -> Unit = { model.toggle(item) }

// Up from the top row of the first section goes back to the buttons above the grid; with nothing
// following, Left from the first tile stays on it.
private fun tileFocusProperties(
    index: Int,
    columns: Int,
    returnFocus: FocusRequester,
    first: Boolean,
    following: Entry?,
    firstFocus: FocusRequester,
): FocusProperties.() -> Unit = {
    if (first && index < columns) up = returnFocus
    if (first && index == 0 && following == null) left = firstFocus
}
