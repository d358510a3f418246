/*
 * Builds the screen shown after a title finishes or is stopped: a preview slot, the watched title,
 * navigation buttons, an optional next-episode button and a grid of suggested titles.
 * rememberPostPlaybackTitles picks the title that suggestions are based on, and PostPlaybackPanel
 * renders the result in one of two layouts chosen from TV mode and available size. Both layouts
 * share five FocusRequesters, which focusProperties link into a D-pad graph. A set of remembered
 * flags records when focus targets have been laid out and whether the user has pressed a key, so
 * the automatic initial focus request runs once, only after its target exists. Every key press and
 * pointer event is reported through the interacted callback.
 */
package pl.calmeto.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Resolves which title the suggestions are built around and hands it to rememberRelatedTitles. An
 * entry with a non-blank parentId is replaced by the first series in the SERIES catalogue whose
 * mediaOptions contain an item with that id. If no series matches, or parentId is blank, the entry
 * itself is used.
 */
@Composable
fun rememberPostPlaybackTitles(
    model: TvModel,
    entry: Entry,
): RelatedTitles {
    // The series list is read on every recomposition and is also a remember key, so a new
    // catalogue list makes the anchor search run again.
    val series = model.mediaCatalog(Section.SERIES)
    // The search runs only when entry or series changes. Because model is not a key, a different
    // model instance alone does not redo it.
    val anchor =
        remember(entry, series) {
            if (entry.parentId.isBlank()) {
                entry
            } else {
                // This scans every series and calls mediaOptions on each one until a match is
                // found. The cost therefore grows with catalogue size times options per show.
                series.firstOrNull { show ->
                    model.mediaOptions(show).any { it.id == entry.parentId }
                } ?: entry
            }
        }
    // An episode therefore gets suggestions for its show. A film, or an episode with no matching
    // show, gets suggestions for itself.
    return rememberRelatedTitles(model, anchor)
}

/**
 * Draws the post-playback panel. When ended is false, a credits button fills the preview slot.
 * When ended is true, an empty box of the same size takes its place and focus moves to the
 * back-to-catalogue button. following, when non-null, adds a next-episode button that takes the
 * firstFocus requester. Otherwise the first grid card takes it. countdown, when non-null, is shown
 * in seconds on that button. padding, previewWidth and previewHeight size the outer margin and the
 * preview slot.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PostPlaybackPanel(
    model: TvModel,
    entry: Entry,
    following: Entry?,
    titles: RelatedTitles,
    ended: Boolean,
    countdown: Int?,
    padding: Dp,
    previewWidth: Dp,
    previewHeight: Dp,
    interacted: () -> Unit,
    credits: () -> Unit,
    replay: () -> Unit,
    back: () -> Unit,
    home: () -> Unit,
    next: () -> Unit,
) {
    // The pointerInput block below is keyed on Unit and is never restarted. Reading through this
    // state lets it always call the newest interacted lambda rather than the one from the first
    // composition.
    val pointerEvents by rememberUpdatedState(interacted)
    val onTv = LocalTvMode.current
    // Each requester is attached to at most one node at a time. firstFocus goes to the
    // next-episode button when following exists, and to grid card 0 otherwise, never to both.
    val creditsFocus = remember { FocusRequester() }
    val firstFocus = remember { FocusRequester() }
    val catalogueFocus = remember { FocusRequester() }
    val homeFocus = remember { FocusRequester() }
    val replayFocus = remember { FocusRequester() }
    // Once ended is true the credits button is gone, so anything that would point up or left to it
    // points to the catalogue button instead.
    val returnFocus = if (ended) catalogueFocus else creditsFocus
    // The label depends only on whether the watched entry is in the series section. It is reused
    // in the empty-suggestions message.
    val catalogueLabel =
        if (entry.section == Section.SERIES) "Wróć do seriali" else "Wróć do filmów"
    // Set by the next-episode button or by grid card 0 once laid out. Initial focus waits for it
    // whenever suggestions are expected.
    var suggestionsPlaced by remember { mutableStateOf(false) }
    // Set when the catalogue button has been laid out. Used as the readiness signal when there is
    // nothing to suggest.
    var cataloguePlaced by remember { mutableStateOf(false) }
    // Guards against moving focus automatically more than once.
    var initialFocusAssigned by remember { mutableStateOf(false) }
    // Becomes true on the first key press. After that, automatic initial focus is abandoned so it
    // never overrides where the user moved.
    var inputForFocus by remember { mutableStateOf(false) }
    // Tracks whether the credits button holds focus. It is kept true when focus is lost because
    // ended flipped, so the effect keyed on ended can see it.
    var creditsFocused by remember { mutableStateOf(false) }
    // Focus callbacks read the latest ended value through this state.
    val latestEnded by rememberUpdatedState(ended)
    // Initial focus is only requested while the window has focus.
    val windowFocused = LocalWindowInfo.current.isWindowFocused

    // Requests initial focus on TV once all conditions hold. The effect reruns whenever one of its
    // keys changes. initialFocusAssigned is read but is not a key, so it only stops later runs.
    LaunchedEffect(onTv, titles.loading, suggestionsPlaced, cataloguePlaced, windowFocused, inputForFocus) {
        if (!onTv || titles.loading || !windowFocused || initialFocusAssigned || inputForFocus) return@LaunchedEffect
        // For example, with following null and titles empty, requiresSuggestions is false. The
        // effect then waits for cataloguePlaced and focuses the catalogue button.
        val requiresSuggestions = following != null || !titles.isEmpty
        if (if (requiresSuggestions) !suggestionsPlaced else !cataloguePlaced) return@LaunchedEffect

        // Waits one frame so the target node is attached before requestFocus is called.
        withFrameNanos {}
        // requestFocus throws when its requester is not attached to a node. runCatching swallows
        // that, and initialFocusAssigned stays false so a later key change can try again.
        runCatching {
            (if (requiresSuggestions) firstFocus else catalogueFocus).requestFocus()
            initialFocusAssigned = true
        }
    }

    // When playback ends while the credits button has focus, that button leaves composition and
    // focus would be lost. Waiting two frames lets the catalogue button be laid out first, and
    // then focus moves there.
    LaunchedEffect(ended) {
        if (onTv && ended && creditsFocused) {
            withFrameNanos {}
            withFrameNanos {}
            runCatching { catalogueFocus.requestFocus() }
            creditsFocused = false
        }
    }

    // Stops playback before opening the detail view of the picked suggestion.
    val select: (Entry) -> Unit =
        { item ->
            model.stop()
            model.detail(item)
        }
    // maxWidth and maxHeight from these constraints drive the layout choices below.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .testTag("postplay-screen")
            .onPreviewKeyEvent {
                if (it.type == KeyEventType.KeyDown) {
                    inputForFocus = true
                    pointerEvents()
                }
                false
            }.pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees every pointer event before children do. No event
                        // is consumed, so clicks and scrolling still work underneath.
                        awaitPointerEvent(PointerEventPass.Initial)
                        pointerEvents()
                    }
                }
            },
    ) {
        // TV always uses the side-by-side layout; other devices need at least 650dp of width. For
        // example, a 600dp-wide phone falls into the stacked else branch.
        val showSuggestionsBesidePoster = onTv || maxWidth >= 650.dp
        // With 460dp or more of height the next-episode button sits under the watched title. Below
        // that it moves to the top of the suggestions column.
        val showNextInBalancedPanel = showSuggestionsBesidePoster && maxHeight >= 460.dp
        val compactTvHeight = onTv && maxHeight < 460.dp
        // For example, a TV panel 400dp tall shows the watched title on one line. Every other case
        // allows three lines.
        val watchedTitleLines = if (onTv) if (compactTvHeight) 1 else 3 else 3
        // Non-TV always shows the home button. On TV it is hidden below 460dp of height, and the
        // focus links skip it.
        val showHomeAction = !onTv || maxHeight >= 460.dp

        // The two branches repeat the same preview, text, button row and grid code, with different
        // arrangement. A change to one usually needs the same change in the other.
        if (showSuggestionsBesidePoster) {
            Row(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                horizontalArrangement = Arrangement.spacedBy(26.dp),
            ) {
                Column(
                    Modifier
                        .width(previewWidth)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The empty box keeps the left column at preview size after the end, so the
                    // text and buttons below do not jump up.
                    if (ended) {
                        Box(
                            Modifier
                                .width(previewWidth)
                                .height(previewHeight)
                                .testTag("postplay-finished-preview"),
                        )
                    } else {
                        OutlinedButton(
                            onClick = credits,
                            modifier =
                                Modifier
                                    .width(previewWidth)
                                    .height(previewHeight)
                                    .focusRequester(creditsFocus)
                                    .onFocusChanged {
                                        // Losing focus only clears the flag while playback has not
                                        // ended. latestEnded gives the current value inside this
                                        // callback.
                                        if (it.isFocused) {
                                            creditsFocused = true
                                        } else if (!latestEnded) {
                                            creditsFocused = false
                                        }
                                    }.focusProperties {
                                        // Right goes to the first suggestion when one exists. With
                                        // no titles and no next episode, firstFocus is attached to
                                        // nothing, so right goes to the catalogue button instead.
                                        right = if (titles.isEmpty && following == null) catalogueFocus else firstFocus
                                        down = catalogueFocus
                                    }.focusOutline()
                                    .testTag("postplay-credits"),
                            enabled = !ended,
                            shape = CinemaSquare,
                            colors =
                                ButtonDefaults.outlinedButtonColors(
                                    containerColor = Color.Transparent,
                                    contentColor = Color.White,
                                ),
                            contentPadding = PaddingValues(0.dp),
                        ) {
                            // A translucent caption bar is pinned to the bottom of the preview
                            // area.
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                                Surface(
                                    Modifier.fillMaxWidth(),
                                    color = CinemaChrome.copy(alpha = 0.85f),
                                ) {
                                    creditsOverlay(ended, entry = entry, tv = onTv)
                                }
                            }
                        }
                    }
                    // The text and buttons take the height left under the preview and scroll when
                    // they do not fit.
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            Text(
                                text = if (ended) "OBEJRZANE" else "TERAZ OGLĄDASZ",
                                color = FrogAccent,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.sp,
                            )
                            Text(
                                entry.displayTitle,
                                modifier = Modifier.testTag("postplay-watched-title"),
                                color = Color.White,
                                fontSize = (if (onTv) 23 else 17).sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = watchedTitleLines,
                                overflow = TextOverflow.Ellipsis,
                            )
                            if (entry.year.isNotBlank()) {
                                Text(
                                    entry.year,
                                    color = CinemaMuted,
                                    fontSize = 13.sp,
                                )
                            }
                        }
                        // The tall-enough variant; the else case is handled at the top of the
                        // right column, so the button appears in exactly one place.
                        if (showNextInBalancedPanel && following != null) {
                            NextEpisodeButton(
                                following = following,
                                firstFocus = firstFocus,
                                returnFocus = returnFocus,
                                next = next,
                                onSuggestionsPlaced = { suggestionsPlaced = true },
                                countdown = countdown,
                            )
                        }
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Placing this button sets cataloguePlaced, which is what initial
                            // focus waits for when there is nothing to suggest.
                            TextButton(
                                onClick = back,
                                modifier =
                                    Modifier
                                        .focusRequester(catalogueFocus)
                                        .onGloballyPositioned { cataloguePlaced = true }
                                        .focusProperties {
                                            // Up leads to the credits button only while it exists.
                                            if (!ended) up = creditsFocus
                                            // Right skips the home button when it is hidden.
                                            right = if (showHomeAction) homeFocus else replayFocus
                                        }.focusOutline()
                                        .testTag("postplay-back"),
                            ) {
                                backLabel(catalogueLabel)
                            }
                            if (showHomeAction) {
                                TextButton(
                                    onClick = home,
                                    modifier =
                                        Modifier
                                            .focusRequester(homeFocus)
                                            .focusProperties {
                                                left = catalogueFocus
                                                right = replayFocus
                                            }.focusOutline()
                                            .testTag("postplay-home"),
                                ) {
                                    homeLabel()
                                }
                            }
                            TextButton(
                                onClick = replay,
                                modifier =
                                    Modifier
                                        .focusRequester(replayFocus)
                                        .focusProperties {
                                            left = if (showHomeAction) homeFocus else catalogueFocus
                                            // Right jumps to the suggestions only when firstFocus
                                            // is attached, meaning a next episode or at least one
                                            // title.
                                            if (!titles.isEmpty || following != null) right = firstFocus
                                        }.focusOutline()
                                        .testTag("postplay-replay"),
                            ) {
                                replayLabel()
                            }
                        }
                    }
                }
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            "Co obejrzeć dalej?",
                            color = Color.White,
                            fontSize = (if (onTv) 27 else 23).sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text("Z Twojej biblioteki", color = CinemaMuted, fontSize = 13.sp)
                    }
                    // The short-panel case of the next-episode placement.
                    if (!showNextInBalancedPanel && following != null) {
                        NextEpisodeButton(
                            following = following,
                            firstFocus = firstFocus,
                            returnFocus = returnFocus,
                            next = next,
                            onSuggestionsPlaced = { suggestionsPlaced = true },
                            countdown = countdown,
                        )
                    }
                    // The empty-library message appears only after loading finishes, and only when
                    // there is neither a suggestion nor a next episode.
                    if (titles.loading) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                        Text("Przygotowywanie propozycji…", color = CinemaMuted, fontSize = 16.sp)
                    } else if (titles.isEmpty && following == null) {
                        Text(
                            "Brak podobnych tytułów w zapisanej bibliotece. $catalogueLabel i wybierz kolejny tytuł.",
                            color = CinemaMuted,
                            fontSize = 16.sp,
                        )
                    }
                    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                        // The grid sizes itself from the constraints of the space left in the
                        // column.
                        val gap = if (onTv) 14.dp else 16.dp
                        val minimum = if (onTv) 146.dp else 160.dp
                        // Column count is the padded width divided by the minimum card width, kept
                        // between 2 and 5. For example, on TV at 600dp, (600+14)/146 ≈ 4.2 gives
                        // 4. On a phone, 300/160 ≈ 1.9 is raised to 2, and 1000/160 = 6.25 is
                        // capped at 5.
                        val columns = ((maxWidth + (if (onTv) 14.dp else 0.dp)) / minimum).toInt().coerceIn(2, 5)
                        val rowSpacing = 7.dp
                        // Title strip height follows the font scale with a 36dp floor. At scale 1,
                        // 27+6 = 33 is raised to 36. At scale 1.3 it becomes 35.1+6 = 41.1.
                        val titleLineHeight = (27.dp * LocalDensity.current.fontScale + 6.dp).coerceAtLeast(36.dp)
                        // Card height is set so about one and a half rows fit. For example, 400dp
                        // of height gives (400−32−7)/1.5 ≈ 240.7dp per card. The poster then gets
                        // 240.7−36−12 ≈ 192.7dp, never less than 64dp.
                        val cardHeight = (maxHeight - 32.dp - rowSpacing) / 1.5f
                        val posterHeight = (cardHeight - titleLineHeight - 12.dp).coerceAtLeast(64.dp)
                        val state = rememberLazyGridState()
                        val allTitles = remember(titles) { titles.parts + titles.similar }
                        // The lambda yields the columns-wide slice that starts one row past the
                        // first visible item. For example, with first visible 0, 4 columns and 10
                        // titles, it yields items 4 to 7. Clamping to the list size makes the
                        // slice empty at the end of the list.
                        PrefetchPosterWindow {
                            val first = (state.firstVisibleItemIndex + columns).coerceAtMost(allTitles.size)
                            allTitles.drop(first).take(columns)
                        }
                        // The provided spec governs how the grid scrolls a newly focused card into
                        // view.
                        CompositionLocalProvider(LocalBringIntoViewSpec provides EdgeTvFocus) {
                            LazyVerticalGrid(
                                modifier = Modifier.fillMaxSize(),
                                columns = GridCells.Fixed(columns),
                                state = state,
                                contentPadding = PaddingValues(top = gap, bottom = gap),
                                horizontalArrangement = Arrangement.spacedBy(gap),
                                verticalArrangement = Arrangement.spacedBy(rowSpacing),
                            ) {
                                // Parts come first, then similar titles, so index 0 is the first
                                // part when any exist.
                                itemsIndexed(
                                    items = titles.parts + titles.similar,
                                    key = { index, item -> "${item.section}-${item.id}-$index" },
                                ) { index, part ->
                                    CatalogueCard(
                                        entry = part,
                                        poster = Entry::poster,
                                        onClick = { select(part) },
                                        key = "postplay-$index",
                                        tv = onTv,
                                        titleHeight = titleLineHeight,
                                        focusRequester = if (index == 0 && following == null) firstFocus else null,
                                        focusEnabled = following != null || index > 0 || suggestionsPlaced,
                                        previewPriority = index < 2,
                                        onFocused = { focusedIndex, _ ->
                                            if (following == null && focusedIndex == 0) suggestionsPlaced = true
                                        },
                                        modifier =
                                            Modifier.focusProperties {
                                                // Cards in the top row lead up to the credits button
                                                // while playing, and to the catalogue button after
                                                // the end.
                                                if (index < columns) up = returnFocus
                                            },
                                        posterHeight = posterHeight,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Stacked layout, reached only when not on TV and narrower than 650dp. Here
            // showHomeAction is always true and the title allows three lines.
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The preview sits beside the watched-title text in one row, above the buttons.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (ended) {
                        Box(
                            Modifier
                                .width(previewWidth)
                                .height(previewHeight)
                                .testTag("postplay-finished-preview"),
                        )
                    } else {
                        OutlinedButton(
                            onClick = credits,
                            modifier =
                                Modifier
                                    .width(previewWidth)
                                    .height(previewHeight)
                                    .focusRequester(creditsFocus)
                                    .onFocusChanged {
                                        if (it.isFocused) {
                                            creditsFocused = true
                                        } else if (!latestEnded) {
                                            creditsFocused = false
                                        }
                                    }.focusProperties {
                                        right = if (titles.isEmpty && following == null) catalogueFocus else firstFocus
                                        down = catalogueFocus
                                    }.focusOutline()
                                    .testTag("postplay-credits"),
                            enabled = !ended,
                            shape = CinemaSquare,
                            colors =
                                ButtonDefaults.outlinedButtonColors(
                                    containerColor = Color.Transparent,
                                    contentColor = Color.White,
                                ),
                            contentPadding = PaddingValues(0.dp),
                        ) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                                Surface(Modifier.fillMaxWidth(), color = CinemaChrome.copy(alpha = 0.85f)) {
                                    creditsOverlay(ended, entry = entry, tv = onTv)
                                }
                            }
                        }
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp), modifier = Modifier.weight(1f)) {
                        Text(
                            text = if (ended) "OBEJRZANE" else "TERAZ OGLĄDASZ",
                            color = FrogAccent,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp,
                        )
                        Text(
                            entry.displayTitle,
                            modifier = Modifier.testTag("postplay-watched-title"),
                            color = Color.White,
                            fontSize = (if (onTv) 23 else 17).sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = watchedTitleLines,
                            overflow = TextOverflow.Ellipsis,
                        )
                        if (entry.year.isNotBlank()) {
                            Text(
                                entry.year,
                                color = CinemaMuted,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    TextButton(
                        onClick = back,
                        modifier =
                            Modifier
                                .focusRequester(catalogueFocus)
                                .onGloballyPositioned { cataloguePlaced = true }
                                .focusProperties {
                                    if (!ended) up = creditsFocus
                                    right = if (showHomeAction) homeFocus else replayFocus
                                }.focusOutline()
                                .testTag("postplay-back"),
                    ) {
                        backLabel(catalogueLabel)
                    }
                    if (showHomeAction) {
                        TextButton(
                            onClick = home,
                            modifier =
                                Modifier
                                    .focusRequester(homeFocus)
                                    .focusProperties {
                                        left = catalogueFocus
                                        right = replayFocus
                                    }.focusOutline()
                                    .testTag("postplay-home"),
                        ) {
                            homeLabel()
                        }
                    }
                    TextButton(
                        onClick = replay,
                        modifier =
                            Modifier
                                .focusRequester(replayFocus)
                                .focusProperties {
                                    left = if (showHomeAction) homeFocus else catalogueFocus
                                    if (!titles.isEmpty || following != null) right = firstFocus
                                }.focusOutline()
                                .testTag("postplay-replay"),
                    ) {
                        replayLabel()
                    }
                }
                Column(
                    Modifier
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            "Co obejrzeć dalej?",
                            color = Color.White,
                            fontSize = (if (onTv) 27 else 23).sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text("Z Twojej biblioteki", color = CinemaMuted, fontSize = 13.sp)
                    }
                    // In the stacked layout the next-episode button always sits above the grid.
                    if (following != null) {
                        NextEpisodeButton(
                            following = following,
                            firstFocus = firstFocus,
                            returnFocus = returnFocus,
                            next = next,
                            onSuggestionsPlaced = { suggestionsPlaced = true },
                            countdown = countdown,
                        )
                    }
                    if (titles.loading) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                        Text("Przygotowywanie propozycji…", color = CinemaMuted, fontSize = 16.sp)
                    } else if (titles.isEmpty && following == null) {
                        Text(
                            "Brak podobnych tytułów w zapisanej bibliotece. $catalogueLabel i wybierz kolejny tytuł.",
                            color = CinemaMuted,
                            fontSize = 16.sp,
                        )
                    }
                    // Same grid sizing as in the side-by-side branch; see the worked numbers
                    // there.
                    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                        val gap = if (onTv) 14.dp else 16.dp
                        val minimum = if (onTv) 146.dp else 160.dp
                        val columns = ((maxWidth + (if (onTv) 14.dp else 0.dp)) / minimum).toInt().coerceIn(2, 5)
                        val rowSpacing = 7.dp
                        val titleLineHeight = (27.dp * LocalDensity.current.fontScale + 6.dp).coerceAtLeast(36.dp)
                        val cardHeight = (maxHeight - 32.dp - rowSpacing) / 1.5f
                        val posterHeight = (cardHeight - titleLineHeight - 12.dp).coerceAtLeast(64.dp)
                        val state = rememberLazyGridState()
                        val allTitles = remember(titles) { titles.parts + titles.similar }
                        PrefetchPosterWindow {
                            val first = (state.firstVisibleItemIndex + columns).coerceAtMost(allTitles.size)
                            allTitles.drop(first).take(columns)
                        }
                        CompositionLocalProvider(LocalBringIntoViewSpec provides EdgeTvFocus) {
                            LazyVerticalGrid(
                                modifier = Modifier.fillMaxSize(),
                                columns = GridCells.Fixed(columns),
                                state = state,
                                contentPadding = PaddingValues(top = gap, bottom = gap),
                                horizontalArrangement = Arrangement.spacedBy(gap),
                                verticalArrangement = Arrangement.spacedBy(rowSpacing),
                            ) {
                                itemsIndexed(
                                    items = titles.parts + titles.similar,
                                    key = { index, item -> "${item.section}-${item.id}-$index" },
                                ) { index, part ->
                                    CatalogueCard(
                                        entry = part,
                                        poster = Entry::poster,
                                        onClick = { select(part) },
                                        key = "postplay-$index",
                                        tv = onTv,
                                        titleHeight = titleLineHeight,
                                        focusRequester = if (index == 0 && following == null) firstFocus else null,
                                        focusEnabled = following != null || index > 0 || suggestionsPlaced,
                                        previewPriority = index < 2,
                                        onFocused = { i, _ -> if (following == null && i == 0) suggestionsPlaced = true },
                                        modifier =
                                            Modifier.focusProperties {
                                                // Top-row cards lead up to the same return target as
                                                // in the wide layout.
                                                if (index < columns) up = returnFocus
                                            },
                                        posterHeight = posterHeight,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Full-width next-episode button that holds the firstFocus requester. It reports its placement so
 * the panel can give it initial focus, and left returns to the credits or catalogue button. With
 * countdown 5 the heading includes "5s"; with null it shows the plain heading.
 */
@Composable
private fun NextEpisodeButton(
    following: Entry,
    firstFocus: FocusRequester,
    returnFocus: FocusRequester,
    next: () -> Unit,
    onSuggestionsPlaced: () -> Unit,
    countdown: Int?,
) {
    Button(
        onClick = next,
        modifier =
            Modifier
                .fillMaxWidth()
                .focusRequester(firstFocus)
                .onGloballyPositioned { onSuggestionsPlaced() }
                .focusProperties { left = returnFocus }
                .focusOutline()
                .testTag("postplay-next"),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Icon(Icons.Default.PlayArrow, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(
                countdown?.let { "Następny odcinek za ${it}s" } ?: "Następny odcinek",
                fontWeight = FontWeight.Bold,
            )
            Text(
                following.displayTitle,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Small wrappers give each navigation button's label a single text call site shared by both
 * layouts.
 */
@Composable
private fun backLabel(label: String) = Text(label)

@Composable
private fun homeLabel() = Text("Strona główna")

@Composable
private fun replayLabel() = Text("Obejrzyj ponownie")

/** Caption over the playing picture: picking it goes back to watching the end credits. */
@Composable
private fun creditsOverlay(ended: Boolean, entry: Entry, tv: Boolean) {
    // Once ended is true the button holding this caption is not composed, so in practice the
    // not-ended heading is what shows.
    Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
        Text(
            if (ended) "Zakończono" else "Oglądaj napisy końcowe",
            color = Color.White,
            fontSize = (if (tv) 14 else 12).sp,
            fontWeight = FontWeight.Bold,
        )
        Text(entry.displayTitle, color = CinemaMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Suggestion card of the post-playback grid. The card holding the first-focus requester reports
 * itself as position 0 once laid out and whenever it takes focus; it stays unfocusable while
 * focusEnabled is false.
 */
@Composable
private fun CatalogueCard(
    entry: Entry,
    poster: (Entry) -> String,
    onClick: () -> Unit,
    key: String,
    tv: Boolean,
    titleHeight: Dp,
    focusRequester: FocusRequester?,
    focusEnabled: Boolean,
    previewPriority: Boolean,
    onFocused: (Int, Boolean) -> Unit,
    modifier: Modifier = Modifier,
    posterHeight: Dp,
) {
    // Only the card holding a requester, which is grid card 0 when there is no next episode,
    // reports position 0. All other cards report -1, which the panel's callback ignores.
    val position = if (focusRequester != null) 0 else -1
    Column(
        modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onGloballyPositioned { onFocused(position, false) }
            .onFocusChanged { if (it.isFocused) onFocused(position, true) }
            .focusProperties { canFocus = focusEnabled }
            .focusOutline()
            .clickable(onClick = onClick)
            .testTag(key),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        AsyncImage(
            // The first cards show at once; the rest fade in.
            coil.request.ImageRequest.Builder(androidx.compose.ui.platform.LocalContext.current)
                .data(poster(entry)).crossfade(!previewPriority).build(),
            entry.displayTitle,
            Modifier.fillMaxWidth().height(posterHeight).clip(CinemaSquare).background(CinemaRaised),
            contentScale = ContentScale.Crop,
        )
        // The fixed title height keeps cards in a row aligned whether the title takes one line or
        // two.
        Text(
            entry.displayTitle,
            Modifier.height(titleHeight),
            color = Color.White,
            fontSize = (if (tv) 13 else 12).sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
