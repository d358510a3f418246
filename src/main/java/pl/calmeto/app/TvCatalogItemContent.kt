/*
 * Renders the trailing "show all" card of a TV catalog shelf and connects its click, focus and
 * D-pad handling to shared catalog state. The composable builds an OutlinedCard whose listeners
 * are small function classes, each remembered so it is rebuilt only when its inputs change. Focus
 * moves indirectly: key handling writes a target row into pendingRow and a target entry key into
 * pendingKeyState. The card whose key equals pendingTarget then requests focus for itself in a
 * LaunchedEffect once it has been laid out. While an animated shelf change runs, navigationRow[0]
 * holds the target row, and it is set back to -1 when the move finishes.
 */
package pl.calmeto.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first

@Composable
internal fun LazyItemScope.TvCatalogItemContent(
    pendingTarget: MutableState<String?>,
    more: String,
    posterWidth: Dp,
    posterHeight: Dp,
    titleHeight: Dp,
    model: TvModel,
    restoreKey: String?,
    contentRequester: FocusRequester,
    pendingKeyState: MutableState<String?>,
    row: Map.Entry<String, List<Entry>>,
    rowSelections: Map<String, String>,
    pendingRow: MutableIntState,
    shown: List<Entry>,
    rowIndex: Int,
    rows: List<Map.Entry<String, List<Entry>>>,
    globalSort: Boolean,
    navigationRow: IntArray,
    rowMotion: TvMotion,
    rowStates: Map<String, LazyListState>,
    list: LazyListState,
    entries: List<Entry>,
    windowFocused: Boolean,
    menuActive: State<Boolean>,
    toolbarReturn: MutableState<String?>,
    toolbarRequester: FocusRequester,
) {
            // This card's own requester, used by the effect below. The shared contentRequester is
            // attached only when this card is the restore target.
            val itemRequester = remember { FocusRequester() }
            // The layout callback sets this to true on first placement, and nothing here resets
            // it. The effect therefore waits for placement only until the card has appeared once.
            val placed = remember { mutableStateOf(false) }
            // derivedStateOf recomposes readers only when the comparison result flips, not on
            // every write to pendingTarget. Keying on pendingTarget and more rebuilds the derived
            // state if either changes.
            val requestedState = remember(pendingTarget, more) {
                derivedStateOf { pendingTarget.value == more }
            }
            val cardShape = CinemaCardShape
            val cardColors = CardDefaults.outlinedCardColors(
                containerColor = CinemaCard,
                contentColor = CinemaText,
            )
            val cardBorder = BorderStroke(1.dp, CinemaHairline)
            // The click handler is remembered on everything it captures, so a changed row or
            // entries list produces a fresh handler instead of a stale one.
            OutlinedCard(
                onClick = remember(rowMotion, rows, model, entries, row) {
                    TvCatalogRowClick(
                        catalog = model,
                        row = row,
                        items = entries,
                        motion = rowMotion,
                        rows = rows,
                    )
                },
                modifier = Modifier
                    .width(posterWidth)
                    .height(posterHeight + titleHeight + 6.dp)
                    .focusRequester(itemRequester)
                    .then(
                        if (!model.tvCategoryReturnToFilter &&
                            toolbarReturn.value == null &&
                            restoreKey == more
                        ) {
                            // Restore focus here only if the category is not returning to its
                            // filter, no toolbar return is pending, and restoreKey names this
                            // card.
                            Modifier.focusRequester(contentRequester)
                        } else {
                            Modifier
                        },
                    )
                    .onGloballyPositioned(remember { TvCatalogPlacement(placed) })
                    .onFocusChanged(
                        remember(pendingKeyState, more, model, row, rowSelections) {
                            // On gaining focus, records this card as the section's focused key and
                            // shelf.
                            TvCatalogFocusChange(
                                key = more,
                                model = model,
                                pendingKeyState = pendingKeyState,
                                rowSelections = rowSelections,
                                row = row,
                            )
                        },
                    )
                    .onPreviewKeyEvent(
                        remember(
                            pendingRow, pendingKeyState, shown, rowIndex, rows, globalSort,
                            navigationRow, rowSelections, rowMotion, rowStates, list,
                        ) {
                            // The handler captures many inputs, and all of them are remember keys
                            // so navigation never uses outdated rows or selections.
                            TvCatalogKeyHandler(
                                pendingKeyState = pendingKeyState,
                                pendingRow = pendingRow,
                                rows = rows,
                                shown = shown,
                                index = rowIndex,
                                globalSort = globalSort,
                                navigationRow = navigationRow,
                                rowSelections = rowSelections,
                                rowMotion = rowMotion,
                                rowStates = rowStates,
                                list = list,
                                toolbarRequester = toolbarRequester,
                            )
                        },
                    )
                    .focusOutline()
                    .testTag("tv-category-more-${row.key}"),
                colors = cardColors,
                border = cardBorder,
                shape = cardShape,
            ) {
                // The card body shows the fixed label and the row's category name.
                TvCatalogCardContent(row.key)
            }
            // The effect restarts when any key changes. Using model.selected == null as a key
            // restarts it only when a selection appears or clears, not when one selection is
            // swapped for another.
            LaunchedEffect(
                requestedState.value,
                menuActive.value,
                model.selected == null,
                windowFocused,
            ) {
                // Focus is taken only when this card is the pending target, no menu is open,
                // nothing is selected and the window has focus.
                if (!requestedState.value ||
                    menuActive.value ||
                    model.selected != null ||
                    !windowFocused
                ) {
                    return@LaunchedEffect
                }
                // Wait until the card has been laid out, then one frame more, before taking focus.
                if (!placed.value) {
                    // Suspends until TvCatalogPlacement sets placed, and first resumes on the
                    // first true value.
                    snapshotFlow { placed.value }.first { it }
                }
                withFrameNanos { }
                // runCatching stops a failed request, such as a requester that is not yet attached
                // to a node, from crashing the effect.
                runCatching {
                    itemRequester.requestFocus()
                }
            }
}

/** Opens the row's category page in the order the row shows. */
internal class TvCatalogRowClick(
    private val catalog: TvModel,
    private val row: Map.Entry<String, List<Entry>>,
    private val items: List<Entry>,
    private val motion: TvMotion,
    private val rows: List<Map.Entry<String, List<Entry>>>,
) : () -> Unit {
    /**
     * Cancels any running shelf motion first, so a pending scroll cannot move focus after the
     * category opens.
     */
    override fun invoke() {
        motion.cancel()
        // A hash set keeps the membership test per entry constant-time.
        val keys = row.value.map { it.favouriteKey }.toHashSet()
        // The filter keeps the order of items, not of the row. For row [B, A] and items [A, C, B],
        // the page gets [A, B].
        catalog.openTvCategory(row.key, row.value, items.filter { it.favouriteKey in keys })
    }
}

/**
 * The first layout pass marks the card as placed, which releases the waiting focus effect.
 */
internal class TvCatalogPlacement(private val placed: MutableState<Boolean>) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        placed.value = true
    }
}

/** Focus on the "more" card records it as the section's focus and shelf, like an entry tile. */
internal class TvCatalogFocusChange(
    private val key: String,
    private val model: TvModel,
    private val pendingKeyState: MutableState<String?>,
    private val rowSelections: Map<String, String>,
    private val row: Map.Entry<String, List<Entry>>,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // Losing focus does nothing. Only gaining focus updates state.
        if (!state.isFocused) return
        // The pending key is cleared only when it points at this card, so a request aimed at
        // another tile survives.
        if (pendingKeyState.value == key) pendingKeyState.value = null
        model.tvToolbarReturn = null
        // Both maps are copied with plus, which replaces any earlier entry for the current
        // section.
        model.catalogFocusShelf = model.catalogFocusShelf + (model.section to row.key)
        model.catalogFocus = model.catalogFocus + (model.section to key)
    }
}

/**
 * Keys on the "more" card: Left goes back to the row's last tile, Right stays, Up and Down go to
 * the selected tile of the shelf above or below (Up from the first shelf goes to the toolbar).
 */
internal class TvCatalogKeyHandler(
    private val pendingKeyState: MutableState<String?>,
    private val pendingRow: MutableIntState,
    private val rows: List<Map.Entry<String, List<Entry>>>,
    private val shown: List<Entry>,
    private val index: Int,
    private val globalSort: Boolean,
    private val navigationRow: IntArray,
    private val rowSelections: Map<String, String>,
    private val rowMotion: TvMotion,
    private val rowStates: Map<String, LazyListState>,
    private val list: LazyListState,
    private val toolbarRequester: FocusRequester,
) : (KeyEvent) -> Boolean {
    /**
     * Only KeyDown is handled. KeyUp and other keys return false and pass through.
     */
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        val target = when (event.key) {
            Key.DirectionLeft -> {
                // Left asks the row's last shown tile to take focus. If shown is empty the key
                // becomes null and no tile is targeted.
                pendingRow.intValue = index
                pendingKeyState.value = shown.lastOrNull()?.favouriteKey
                return true
            }
            // Right is consumed because this card is the end of the row, so focus stays here.
            Key.DirectionRight -> return true
            Key.DirectionUp -> index - 1
            Key.DirectionDown -> index + 1
            else -> return false
        }
        // A negative target happens only for Up from shelf 0. Pending motion and keys are dropped
        // and focus goes to the toolbar.
        if (target < 0) {
            rowMotion.cancel()
            pendingKeyState.value = null
            toolbarRequester.requestFocus()
            return true
        }
        // Down from the last shelf finds no row. The key is still consumed, so nothing moves.
        val row = rows.getOrNull(target) ?: return true
        // A shelf cut by the global sort starts at its first tile; others return to their selection.
        val key = rowSelections[row.key]?.takeIf { !globalSort && row.value.any { e -> e.favouriteKey == it } } ?: row.value.first().favouriteKey
        // Marks the row being scrolled to while the animated move is in flight.
        navigationRow[0] = target
        // The steps run in order: scroll the outer list to the shelf, jump the shelf to the chosen
        // tile, then publish the pending row and key so that tile focuses itself, and finally
        // clear the in-flight marker.
        rowMotion.submit {
            list.animateScrollToItem(target)
            // indexOfFirst returns -1 when the key is missing, and maxOf clamps that to the first
            // tile.
            rowStates[row.key]?.scrollToItem(maxOf(row.value.indexOfFirst { it.favouriteKey == key }, 0))
            pendingRow.intValue = target
            pendingKeyState.value = key
            navigationRow[0] = -1
        }
        return true
    }
}

/**
 * The category name is limited to two lines with an ellipsis, which keeps it within the card's
 * fixed height.
 */
@Composable
internal fun TvCatalogCardContent(category: String) {
    Text("Pokaż wszystko", Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp), color = CinemaText, fontWeight = FontWeight.SemiBold)
    Text(category, Modifier.padding(horizontal = 12.dp), color = CinemaMuted, maxLines = 2, overflow = TextOverflow.Ellipsis)
}
