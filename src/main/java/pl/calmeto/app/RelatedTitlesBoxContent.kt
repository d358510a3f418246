/*
 * Lays out the related-titles panel: a back button above a grid of related posters, sized to the
 * space the enclosing BoxWithConstraints offers. Invoking RelatedTitlesBoxContent derives the
 * column count and poster height from that space. It fills one lazy grid with two headed sections:
 * other parts first, then similar titles. Focus is wired between the back button and the first
 * poster row through the shared FocusRequesters. Closing happens by clearing the shared open flag,
 * either from the back button or when a title is chosen.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the dialog's shared state: open is the visibility flag, back and first are focus targets
 * inside the panel, and button is the requester that receives focus again on TV after closing.
 */
internal class RelatedTitlesBoxContent(
    private val tv: Boolean,
    private val titles: RelatedTitles,
    private val open: MutableState<Boolean>,
    private val back: FocusRequester,
    private val model: TvModel,
    private val button: FocusRequester,
    private val first: FocusRequester,
    private val entry: Entry,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Width per column is 160dp on TV and 136dp otherwise, clamped to 2..5; for example, 500dp
        // on mobile gives 3.67, which becomes 3 columns, and 1200dp on TV gives 7.5, which is
        // clamped to 5.
        val columns = (scope.maxWidth.value / if (tv) 160f else 136f).toInt().coerceIn(2, 5)
        // Short boxes under 400dp tall get 140dp posters so more rows fit.
        val posterHeight = if (scope.maxHeight < 400.dp) 140.dp else 210.dp
        val all = remember(titles) { titles.parts + titles.similar }
        val state = rememberLazyGridState()
        // The row just below the first visible one, handed to the poster prefetcher.
        val visibleItems = remember(all, state, columns) {
            {
                // With firstVisibleItemIndex 4 and 3 columns, this drops 7 items and takes the
                // next 3; coerceAtMost keeps the drop count within the list size.
                all.drop((state.firstVisibleItemIndex + columns).coerceAtMost(all.size))
                    .take(columns)
            }
        }

        // Passes a lambda rather than a list, so each call reads the grid state's current scroll
        // position.
        PrefetchPosterWindow(visibleItems)
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Remembered so the button keeps the same onClick between recompositions unless open
            // or tv changes.
            val dismiss = remember(open, tv) { { relatedTitlesButtonDismiss(tv, open, button) } }
            TextButton(
                onClick = dismiss,
                modifier =
                    Modifier
                        .focusRequester(back)
                        .focusProperties {
                            // Pressing down from the back button jumps to the first poster of the
                            // first non-empty section.
                            down = first
                        }
                        .focusOutline()
                        .testTag("related-back"),
            ) {
                relatedBackLabel(entry)
            }
            // weight(1f) gives the grid all height left below the back button, so it scrolls
            // inside the column.
            val gridModifier = Modifier.weight(1f).fillMaxWidth().testTag("related-titles")
            val gridContent =
                remember(tv, columns, posterHeight, titles, open, model) {
                    { grid: LazyGridScope ->
                        section(
                            grid, tv, first, columns, open, model, posterHeight, back,
                            "Pozostałe części", titles.parts, true,
                        )
                        // The similar section takes the first-poster focus role only when there
                        // are no other parts to hold it.
                        section(
                            grid, tv, first, columns, open, model, posterHeight, back,
                            "Podobne", titles.similar, titles.parts.isEmpty(),
                        )
                    }
                }
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = gridModifier,
                state = state,
                contentPadding = PaddingValues(4.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                content = gridContent,
            )
        }
    }

    private fun section(
        grid: LazyGridScope,
        tv: Boolean,
        first: FocusRequester,
        columns: Int,
        open: MutableState<Boolean>,
        model: TvModel,
        posterHeight: Dp,
        back: FocusRequester,
        label: String,
        entries: List<Entry>,
        focusFirst: Boolean,
    ) {
        // An empty section adds neither a heading nor items, so it takes no grid rows.
        if (entries.isEmpty()) return

        // Spanning maxLineSpan puts the heading on its own row, so poster indices 0 until columns
        // form the first poster row.
        grid.item(key = "heading-$label", span = { GridItemSpan(maxLineSpan) }) {
            Text(label, fontSize = if (tv) 22.sp else 19.sp, fontWeight = FontWeight.Bold)
        }
        // Items are keyed by favouriteKey, and both sections share one grid, so keys have to be
        // unique across parts and similar.
        grid.itemsIndexed(entries, key = { _, it -> it.favouriteKey }) { idx, e ->
            val itemModifier =
                Modifier
                    .fillMaxWidth()
                    .let { mod -> if (focusFirst && idx == 0) mod.focusRequester(first) else mod }
            // Remembered per index and column count; for example, with 3 columns, idx 2 gets up =
            // back and idx 3 keeps default focus movement.
            val focusProps =
                remember(focusFirst, idx, columns) {
                    relatedTitleFocusProperties(focusFirst, idx, columns, back)
                }
            val taggedModifier =
                itemModifier
                    .focusProperties(focusProps)
                    .testTag("related-${e.favouriteKey}")
            val select =
                remember(open, model, e) { relatedTitleSelect(model, e, open) }
            // TV shows the full entry with favourite toggling and continue state, while mobile
            // shows only a poster with the same select action.
            if (tv) {
                TvEntry(
                    e,
                    model.isFavourite(e),
                    true,
                    taggedModifier,
                    select,
                    remember(model, e) { relatedTitleFavourite(model, e) },
                    posterHeight = posterHeight,
                    continuing = model.canContinue(e),
                    model = model,
                )
            } else {
                MobilePoster(e, model, taggedModifier, select)
            }
        }
    }
}

/** Closes the dialog; on TV focus goes back to the button that opened it. */
private fun relatedTitlesButtonDismiss(tv: Boolean, open: MutableState<Boolean>, button: FocusRequester) {
    open.value = false
    // runCatching swallows the exception requestFocus throws when the requester is not attached to
    // any node.
    if (tv) runCatching { button.requestFocus() }
}

@Composable
private fun relatedBackLabel(entry: Entry) {
    // Limited to one line with an ellipsis so a long title cannot push the grid down.
    Text("Wróć · ${entry.displayTitle}", maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** The top row of the section that holds the first poster leads up to the back button. */
private fun relatedTitleFocusProperties(
    focusFirst: Boolean,
    idx: Int,
    columns: Int,
    back: FocusRequester,
): FocusProperties.() -> Unit = {
    if (focusFirst && idx < columns) up = back
}

/** Closes the dialog and opens the chosen title, keeping the way back to the current one. */
private fun relatedTitleSelect(model: TvModel, e: Entry, open: MutableState<Boolean>): () -> Unit = {
    open.value = false
    model.openRelated(e)
}

/**
 * Flips the favourite state of the entry through the model.
 */
private fun relatedTitleFavourite(model: TvModel, e: Entry): () -> Unit = { model.toggle(e) }
