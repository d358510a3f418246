/*
 * Draws a series detail page in Jetpack Compose. SeriesDetails reads seasons, episodes, the
 * episode to continue and resume data from TvModel, then builds the shared states and fourteen
 * FocusRequesters. It hands them to SeriesDetailsBoxContent, which picks either a two-column wide
 * layout or a single phone LazyColumn. The buttons write shared MutableStates (season, the two
 * tabs, jumpRequested, options, fullPlot), and effects and dialogs react to them: the jump button
 * raises jumpRequested, and seriesDetailsJumpEffect scrolls to the next episode and lowers it
 * again. On TV, focusProperties link the requesters for D-pad moves, and the play button takes
 * focus once it has been laid out.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onGloballyPositioned
import kotlinx.coroutines.launch

/**
 * Holds every state and focus requester that SeriesDetails creates, and draws the page when
 * invoked with a BoxWithConstraints scope. The constructor is called positionally, and many
 * neighbouring parameters share a type (FocusRequester, MutableState<Boolean>). A reorder here
 * that is not matched at the call site compiles cleanly but silently swaps focus targets or tabs.
 */
internal class SeriesDetailsBoxContent(
    private val tv: Boolean, private val episodes: List<Episode>,
    private val infoTab: MutableState<Boolean>, private val list: LazyListState,
    private val anchorIndex: Int, private val mobileList: LazyListState,
    private val relatedTab: MutableState<Boolean>,
    private val season: MutableIntState, private val continuing: Episode?,
    private val jumpRequested: MutableState<Boolean>, private val entry: Entry,
    private val seasons: List<Int>, private val model: TvModel,
    private val resume: Long, private val watched: Boolean,
    private val belowActions: FocusRequester,
    private val options: MutableState<Entry?>,
    private val scope: CoroutineScope,
    private val closeFocus: FocusRequester,
    private val playFocus: FocusRequester, private val hasPlot: Boolean,
    private val fullPlot: MutableState<Boolean>,
    private val plotFocus: FocusRequester,
    private val related: RelatedTitles, private val relatedFocus: FocusRequester,
    private val restartFocus: FocusRequester,
    private val primaryPlaced: MutableState<Boolean>,
    private val listFocus: FocusRequester,
    private val relatedTabFocus: FocusRequester,
    private val seasonFocus: FocusRequester,
    private val moreFocus: FocusRequester,
    private val inlineRelatedFocus: FocusRequester,
    private val episodesTabFocus: FocusRequester,
    private val firstFocus: FocusRequester
) {
    @Composable
    @Suppress("LongMethod", "LongParameterList")
    operator fun invoke(
        boxScope: BoxWithConstraintsScope
    ) {
        // && binds tighter than ||, so TV is always wide; otherwise the box must be at least 700
        // dp wide and wider than tall. For example, 800×600 dp is wide, 800×900 dp uses the phone
        // list, and 650×300 dp is also phone because of the width floor.
        val wide = tv || boxScope.maxWidth >= 700.dp &&
            boxScope.maxWidth > boxScope.maxHeight
        // Restarts when a jump is asked for, the layout flips, the season changes or the episode
        // list changes. A jump that is still pending is therefore retried against the new season's
        // list.
        LaunchedEffect(jumpRequested.value, wide, season.intValue, episodes) {
            seriesDetailsJumpEffect(
                episodes, wide, list, anchorIndex,
                mobileList, jumpRequested, infoTab
            )
        }
        // Clears both tabs first so the episode list is on screen; an open info tab would also
        // make the jump effect return early. It then moves to the next episode's season, or keeps
        // the current one when nothing continues. The flag is raised last, so the effect sees the
        // new season key.
        val jump = {
            infoTab.value = false
            relatedTab.value = false
            season.intValue =
                continuing?.season ?: season.intValue
            jumpRequested.value = true
        }
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(Modifier.fillMaxWidth().height(48.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween) {
                // Both layouts share this back/close button; on TV, pressing down from it lands on
                // the play button.
                TextButton(
                    { model.closeDetail() },
                    Modifier.focusRequester(closeFocus).focusProperties {
                        if (tv) down = playFocus
                    }.focusOutline().testTag(
                        if (tv) "detail-close" else "page-back"
                    )) { SeriesBackLabel(tv) }
                Text("SERIAL", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp, letterSpacing = 2.sp)
            }
            if (wide) {
                // The wide layout splits the width 44/56: title, actions and plot on the left, and
                // the episodes/similar tabs on the right.
                Row(Modifier.weight(1f).padding(top = 12.dp, bottom = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                    verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(.44f).fillMaxHeight(),
                        horizontalAlignment = Alignment.Start) {
                        // This state scrolls the left column; the effect below reads it to bring
                        // the actions back into view.
                        val leftScroll = rememberScrollState()
                        Column(
                            Modifier.weight(1f)
                                .verticalScroll(leftScroll),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            TitleIdentity(
                                entry, true, seasons.size, 0L,
                                model.editionLabel(entry)
                            )
                            // Whether any control inside the actions column currently holds focus,
                            // set by the onFocusChanged below.
                            var actionsFocused by
                                remember { mutableStateOf(false) }
                            // Restarting the effect on this boolean, rather than on the raw
                            // offset, re-runs it only when the column crosses between top and
                            // scrolled.
                            val hasScrolled = leftScroll.value > 0
                            // When focus enters the actions while the column is scrolled, it
                            // animates back to the top. If the column is at the top, it waits 48
                            // ms and scrolls back only if the column has moved by then. Losing
                            // focus makes it do nothing.
                            LaunchedEffect(actionsFocused, hasScrolled) {
                                if (!actionsFocused) return@LaunchedEffect
                                when {
                                    leftScroll.value > 0 ->
                                        leftScroll.animateScrollTo(0)
                                    else -> {
                                        kotlinx.coroutines.delay(48)
                                        when {
                                            leftScroll.value > 0 ->
                                                leftScroll.animateScrollTo(0)
                                        }
                                    }
                                }
                            }
                            Column(
                                Modifier.onFocusChanged {
                                    // hasFocus is true while any descendant is focused, so moving
                                    // between the play, restart and list buttons keeps this true.
                                    actionsFocused = it.hasFocus
                                }
                            ) {
                                seriesDetailsActions(
                                    continuing, tv, watched, model, playFocus,
                                    resume, relatedTab, restartFocus,
                                    primaryPlaced, closeFocus,
                                    listFocus, relatedTabFocus, seasonFocus,
                                    entry, belowActions,
                                    moreFocus, options, jump
                                )
                            }
                            AvailableVersions(model, entry)
                            // The plot is capped at four lines here; the full text opens in the
                            // dialog shown by SeriesDetails when fullPlot is set.
                            Text(
                                entry.plot.ifBlank { "Opis serialu nie jest dostępny." },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 15.sp, lineHeight = 22.sp,
                                maxLines = 4, overflow = TextOverflow.Ellipsis
                            )
                            // hasPlot comes from the caller as plot length over 220 characters. On
                            // TV, left stays put, and down goes to the inline related button only
                            // when that button exists, which needs related titles and the related
                            // tab closed. Right goes to whatever the right column currently shows.
                            if (hasPlot) TextButton(
                                { fullPlot.value = true },
                                Modifier.focusRequester(plotFocus)
                                    .focusProperties {
                                        if (tv) {
                                            up = listFocus
                                            left = plotFocus
                                            down = if (!related.isEmpty && !relatedTab.value)
                                                relatedFocus else plotFocus
                                            right = if (relatedTab.value)
                                                relatedTabFocus else seasonFocus
                                        }
                                    }.focusOutline().testTag("series-plot-more")
                            ) { Icon(Icons.Default.MoreHoriz,
                                "Pokaż cały opis") }
                            // Only one RelatedTitlesButton holds relatedFocus at a time: this
                            // inline one while the related tab is closed, and the one under the
                            // tab while it is open.
                            if (!relatedTab.value) {
                                RelatedTitlesButton(
                                    model, entry,
                                    Modifier.focusRequester(relatedFocus)
                                        .focusProperties {
                                            if (tv) {
                                                // Up goes to the plot button when it is drawn,
                                                // otherwise to the list button, matching the
                                                // condition at the plot button above.
                                                up = if (hasPlot) plotFocus else listFocus
                                                left = playFocus
                                                right = if (related.similar.isNotEmpty())
                                                    inlineRelatedFocus else seasonFocus
                                                down = relatedFocus
                                            }
                                        },
                                    previews = false
                                )
                            }
                        }
                    }
                    Column(Modifier.weight(.56f).fillMaxHeight(),
                        horizontalAlignment = Alignment.Start) {
                        // The selected index is 1 for the related tab and 0 for episodes, matching
                        // the order of the two Tab calls below.
                        TabRow(if (relatedTab.value) 1 else 0,
                            modifier = Modifier.padding(bottom = 12.dp)) {
                            Tab(!relatedTab.value, {
                                relatedTab.value = false
                            }, Modifier.focusRequester(episodesTabFocus).focusProperties {
                                if (tv) {
                                    left = playFocus
                                    // Down goes to the similar rail only when it has items.
                                    // Otherwise the rail is not drawn, so the season picker below
                                    // the slot takes focus.
                                    down = if (related.similar.isNotEmpty())
                                        inlineRelatedFocus else seasonFocus
                                    right = relatedTabFocus
                                }
                            }, text = {
                                Text("Odcinki", maxLines = 1, softWrap = false)
                            })
                            Tab(relatedTab.value, {
                                relatedTab.value = true
                            }, Modifier.focusRequester(relatedTabFocus).focusProperties {
                                if (tv) {
                                    left = episodesTabFocus
                                    down = relatedFocus
                                }
                            }, text = {
                                Text("Podobne", maxLines = 1, softWrap = false)
                            })
                        }
                        // With the related tab open, the season picker and the episode list are
                        // left out entirely. seasonFocus then has no target, which is why the
                        // links elsewhere switch to relatedTabFocus.
                        if (relatedTab.value) {
                            Column(
                                Modifier.weight(1f)
                                    .verticalScroll(rememberScrollState())
                                    .testTag("series-related-content"),
                                horizontalAlignment = Alignment.Start
                            ) {
                                RelatedTitlesButton(
                                    model, entry,
                                    Modifier.focusRequester(relatedFocus)
                                        .focusProperties {
                                            if (tv) {
                                                up = relatedTabFocus
                                                left = playFocus
                                            }
                                        },
                                    showEmpty = true
                                )
                            }
                        } else {
                            // Slot height follows the rail card plus its font-scaled caption and title
                            val similarHeight = 108.dp +
                                maxOf(30.dp, 27.dp * LocalDensity.current.fontScale + 3.dp) +
                                6.dp + 8.dp +
                                maxOf(24.dp, 24.dp * LocalDensity.current.fontScale)
                            // The slot has a fixed height, so the season picker below sits at the
                            // same place whether it holds the rail, the progress bar or the empty
                            // text. At font scale 1 the height is 108 + 30 + 6 + 8 + 24 = 176 dp;
                            // at 1.5 it is 108 + 43.5 + 14 + 36 = 201.5 dp.
                            Box(Modifier.fillMaxWidth().height(similarHeight)
                                .testTag("series-inline-similar-slot"),
                                contentAlignment = Alignment.TopStart) {
                                // The rail registers inlineRelatedFocus, which other controls
                                // target only under this same related.similar.isNotEmpty() check.
                                if (related.similar.isNotEmpty()) RelatedRail(
                                    "Podobne", related.similar, model,
                                    { model.openRelated(it) },
                                    "similar", inlineRelatedFocus,
                                    episodesTabFocus,
                                    restoreOnOpen = true, restoreFocus = seasonFocus
                                ) else Column(
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    Text("Podobne", fontSize = 18.sp,
                                        fontWeight = FontWeight.SemiBold)
                                    // While related titles are loading, a progress bar takes the
                                    // message's place; afterwards an empty result shows the
                                    // message.
                                    if (related.loading)
                                        LinearProgressIndicator(Modifier.fillMaxWidth())
                                    else Text("Brak pasujących propozycji w zapisanej bibliotece.",
                                        style = MaterialTheme.typography.bodySmall)
                                }
                            }
                            // The wide list holds only episodes, so anchorIndex is used unshifted
                            // when the same season is picked again.
                            SeriesDetailsSeasonPicker(
                                tv, seasons, seasonFocus, episodes,
                                scope, list, anchorIndex, season, playFocus, firstFocus
                            )
                            // Busy, error and empty states are drawn between the picker and the
                            // list, above any episode rows.
                            SeriesDetailsEmptyOrError(model, entry, episodes)
                            // Lazy keys must be unique, so two episodes sharing an entry id in one
                            // season make the LazyColumn throw. With stable keys, the row state
                            // follows the episode when the list is rebuilt for another season.
                            LazyColumn(
                                Modifier.weight(1f)
                                    .testTag("series-episodes"),
                                list,
                                verticalArrangement =
                                    Arrangement.spacedBy(10.dp),
                                contentPadding = PaddingValues(bottom = 8.dp)
                            ) {
                                itemsIndexed(episodes,
                                    key = { _, e -> e.entry.id }) { i, _ ->
                                    SeriesDetailsEpisodeItem(
                                        episodes, i, model, watched,
                                        continuing, options
                                    )
                                }
                            }
                        }
                    }
                }
            } else LazyColumn(Modifier.widthIn(max = 680.dp).fillMaxWidth()
                .weight(1f).testTag("mobile-detail-scroll"),
                state = mobileList,
                contentPadding = PaddingValues(start = 0.dp, top = 12.dp,
                    end = 0.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // The phone list indexes are fixed for the episodes tab: poster 0, title 1,
                // actions 2, plot 3, versions 4, tabs 5, picker 6, and episodes from 7. The poster
                // item still takes an index when SeriesDetailsPoster draws nothing.
                // seriesDetailsJumpEffect and the picker both rely on this +7 offset.
                item { SeriesDetailsPoster(entry) }
                item {
                    TitleIdentity(
                        entry, false, seasons.size, 0L,
                        model.editionLabel(entry)
                    )
                }
                item {
                    seriesDetailsActions(
                        continuing, tv, watched, model, playFocus,
                        resume, relatedTab, restartFocus,
                        primaryPlaced, closeFocus,
                        listFocus, relatedTabFocus, seasonFocus,
                        entry, belowActions,
                        moreFocus, options, jump
                    )
                }
                // The plot item exists only on the episodes tab; on that tab the seven-item offset
                // before the first episode holds.
                if (!infoTab.value && !relatedTab.value) {
                    item { SeriesDetailsPlot(entry) }
                }
                if (!relatedTab.value) {
                    item { AvailableVersions(model, entry) }
                }
                // Switching tabs changes which items follow, and the state of any item that stays
                // keeps its index.
                item { SeriesDetailsMobileTabs(relatedTab, infoTab) }
                if (relatedTab.value) {
                    item { RelatedTitlesButton(model, entry, showEmpty = true) }
                } else if (infoTab.value) {
                    item { SeriesDetailsInfo(entry) }
                } else {
                    // The picker and the empty/error state share one item, so together they add
                    // one index, not two.
                    item {
                        // mobileList is passed with anchorIndex + 7, so picking the current season
                        // again scrolls to the next episode's row in the whole page list.
                        SeriesDetailsSeasonPicker(
                            tv, seasons, seasonFocus, episodes,
                            scope, mobileList, anchorIndex + 7, season, playFocus, firstFocus
                        )
                        SeriesDetailsEmptyOrError(model, entry, episodes)
                    }
                    itemsIndexed(episodes,
                        key = { _, e -> e.entry.id }) { i, _ ->
                        SeriesDetailsEpisodeItem(
                            episodes, i, model, watched,
                            continuing, options
                        )
                    }
                }
            }
        }
    }

}

/** Series page: seasons, episodes and related titles over the series backdrop. */
@Composable
fun SeriesDetails(model: TvModel, entry: Entry) {
    // The TV flag reaches almost every focusProperties block; on a phone those blocks set nothing.
    val tv = LocalTvMode.current
    // Seasons come from all of the model's episodes, with duplicates removed and sorted, for
    // example [3, 1, 1, 2] becomes [1, 2, 3].
    val seasons = remember(model.episodes) { model.episodes.map { it.season }.distinct().sorted() }
    // This is recomputed when the episodes or statsVersion change, so watching an episode can move
    // the next episode on.
    val continuing = remember(model.episodes, model.statsVersion) { model.continuationEpisode(entry) }
    // 0 stands for no season chosen yet; the effect below replaces it once seasons exist.
    val season = remember { mutableIntStateOf(0) }
    // Opens on the season of the episode that plays next, once the episodes have arrived.
    LaunchedEffect(seasons, continuing?.season) {
        // The season is replaced only when it is not one of the seasons, so a user's choice
        // survives later updates. With seasons [1, 2, 3] and the next episode in season 2, a start
        // at 0 becomes 2. With no seasons, it stays 0.
        if (season.intValue !in seasons) season.intValue = continuing?.season ?: seasons.firstOrNull() ?: 0
    }
    // Only the current season's episodes are kept, and the list is rebuilt when either the
    // episodes or the season change.
    val episodes = remember(model.episodes, season.intValue) { model.episodes.filter { it.season == season.intValue } }
    // If the next episode is not in this season, or there is none, indexOfFirst gives -1, which is
    // raised to 0 so jumps and reselects go to the first episode.
    val anchorIndex = episodes.indexOfFirst { it.entry.id == continuing?.entry?.id }.coerceAtLeast(0)
    val related = rememberRelatedTitles(model, entry)
    val primaryPlaced = remember { mutableStateOf(false) }
    val options = remember { mutableStateOf<Entry?>(null) }
    val fullPlot = remember { mutableStateOf(false) }
    // In SeriesDetailsBoxContent's order: play, below actions, close, plot, related, restart, list,
    // related tab, season, more, inline related, episodes tab, first; the last is the options dialog's.
    val focus = remember { List(14) { FocusRequester() } }
    val playFocus = focus[0]
    // Focus the play button once it has been laid out, as on the movie page.
    LaunchedEffect(primaryPlaced.value) {
        // primaryPlaced stays true after the first placement, so this runs once per page. Waiting
        // one frame lets the button finish attaching, and runCatching absorbs the exception
        // Compose throws when requesting focus on an unattached requester.
        if (tv && primaryPlaced.value) {
            withFrameNanos { }
            runCatching { playFocus.requestFocus() }
        }
    }
    DetailsWindow({ model.closeDetail() }) {
        Box(Modifier.fillMaxSize()) {
            DetailBackdrop(entry, Modifier.fillMaxSize())
            // The safe drawing insets and side padding shrink the constraints, so the 700 dp wide
            // test measures the usable area.
            BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = if (tv) 40.dp else 16.dp)) {
                // The remember calls inside this argument list make the info tab, wide list, phone
                // list, related tab and jump flag. They stay stable because they are composed in
                // the same order on every pass. resume falls back to 0 without a next episode;
                // watched means the series has a last-played time above 0. A new
                // SeriesDetailsBoxContent is built on each recomposition but only points at the
                // remembered state.
                SeriesDetailsBoxContent(
                    tv, episodes, remember { mutableStateOf(false) }, rememberLazyListState(), anchorIndex,
                    rememberLazyListState(), remember { mutableStateOf(false) }, season, continuing,
                    remember { mutableStateOf(false) }, entry, seasons, model,
                    continuing?.let { model.resume(it.entry) } ?: 0L, model.seriesLastPlayed(entry) > 0,
                    focus[1], options, rememberCoroutineScope(), focus[2], playFocus, entry.plot.length > 220,
                    fullPlot, focus[3], related, focus[4], focus[5], primaryPlaced, focus[6], focus[7],
                    focus[8], focus[9], focus[10], focus[11], focus[12],
                )(this)
            }
        }
        // The full-plot dialog scrolls its text, so a plot of any length fits.
        if (fullPlot.value) AlertDialog(
            onDismissRequest = { fullPlot.value = false },
            confirmButton = { TextButton({ fullPlot.value = false }, Modifier.focusOutline()) { Text("Zamknij") } },
            title = { Text(entry.displayTitle) },
            text = { Text(entry.plot, Modifier.verticalScroll(rememberScrollState())) },
        )
        // options holds either the series entry, from the actions row, or an episode entry, from
        // an episode row; null closes the dialog.
        options.value?.let { item ->
            AlertDialog(
                onDismissRequest = { options.value = null },
                confirmButton = { TextButton({ options.value = null }, Modifier.focusOutline()) { Text("Zamknij") } },
                title = { Text(item.displayTitle) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only an episode plays; the series itself offers the list actions.
                        if (item.parentId.isNotBlank()) OutlinedButton({ options.value = null; model.play(item, fromBeginning = true) }, Modifier.fillMaxWidth().focusOutline()) { Text("Odtwórz od początku") }
                        // Toggling the favourite leaves the dialog open, and the label is read
                        // again from model.isFavourite on recomposition.
                        OutlinedButton({ model.toggle(item) }, Modifier.fillMaxWidth().initialTvFocus(focus[13]).focusOutline().testTag("series-favourite")) { Text(if (model.isFavourite(item)) "Usuń z ulubionych" else "Dodaj do ulubionych") }
                        // Both this button and the restart one close the dialog before calling the
                        // model.
                        OutlinedButton({ options.value = null; model.editLists(item) }, Modifier.fillMaxWidth().focusOutline()) { Text("Dodaj do listy…") }
                    }
                },
            )
        }
    }
}

/**
 * Scrolls to the episode that plays next once a jump is asked for: the wide list holds only the
 * episodes, the phone list has seven items above them (poster, title, actions, plot, versions,
 * tabs, season picker).
 */
private suspend fun seriesDetailsJumpEffect(
    episodes: List<Episode>,
    wide: Boolean,
    list: LazyListState,
    anchorIndex: Int,
    mobileList: LazyListState,
    jumpRequested: MutableState<Boolean>,
    infoTab: MutableState<Boolean>,
) {
    // Returns without clearing the flag when there are no episodes or the info tab is open. The
    // jump then stays pending, and a later key change, such as episodes arriving, retries it.
    if (!jumpRequested.value || episodes.isEmpty() || infoTab.value) return
    // Waiting one frame lets the list lay out the new season's episodes before scrolling.
    withFrameNanos { }
    // For example, a next episode at index 3 scrolls the wide list to item 3 and the phone list to
    // item 10.
    if (wide) list.animateScrollToItem(anchorIndex) else mobileList.animateScrollToItem(anchorIndex + 7)
    // The flag clears only after the scroll ends. If a key change cancels the effect mid-scroll,
    // the flag stays true and the restarted effect scrolls again.
    jumpRequested.value = false
}

@Composable
private fun SeriesBackLabel(tv: Boolean) {
    Text(if (tv) "Zamknij" else "Wróć")
}

/** Play (or resume) the next episode, restart it, jump to it, the list and the options. */
@Composable
private fun seriesDetailsActions(
    continuing: Episode?,
    tv: Boolean,
    watched: Boolean,
    model: TvModel,
    playFocus: FocusRequester,
    resume: Long,
    relatedTab: MutableState<Boolean>,
    restartFocus: FocusRequester,
    primaryPlaced: MutableState<Boolean>,
    closeFocus: FocusRequester,
    listFocus: FocusRequester,
    relatedTabFocus: FocusRequester,
    seasonFocus: FocusRequester,
    entry: Entry,
    belowActions: FocusRequester,
    moreFocus: FocusRequester,
    options: MutableState<Entry?>,
    jump: () -> Unit,
) {
    // On TV, right from the actions goes to whatever the right column shows.
    val rightColumn = if (relatedTab.value) relatedTabFocus else seasonFocus
    // The jump button exists only with a next episode, so down from the play row otherwise goes to
    // the list button.
    val below = if (continuing != null) belowActions else listFocus
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The play button is disabled without a next episode; its onClick does nothing then.
            // Each placement sets primaryPlaced, which starts the TV focus request in
            // SeriesDetails.
            Button(
                { continuing?.let { model.play(it.entry) } },
                Modifier.widthIn(min = 260.dp).height(52.dp).focusRequester(playFocus)
                    .onGloballyPositioned { primaryPlaced.value = true }
                    .focusProperties {
                        if (tv) {
                            up = closeFocus
                            down = below
                            left = playFocus
                            // Right moves to restart only when there is resume progress, the same
                            // condition as drawing the restart button. The caller gives resume 0
                            // when there is no next episode.
                            right = if (resume > 0) restartFocus else rightColumn
                        }
                    }.focusOutline().testTag("detail-play"),
                enabled = continuing != null,
                shape = CinemaButtonShape,
                colors = cinemaPrimaryColors(),
            ) {
                Icon(Icons.Default.PlayArrow, null)
                // Resume progress wins over the watched state. For example, with resume 0, the
                // series watched and next episode S2:E5, the label reads "Kontynuuj · S2:E5";
                // without a next episode it reads only "Odtwórz".
                Text(
                    (if (resume > 0) "Wznów" else if (watched) "Kontynuuj" else "Odtwórz") +
                        (continuing?.let { " · S${it.season}:E${it.number}" } ?: ""),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            if (resume > 0 && continuing != null) RestartButton(
                model, continuing.entry,
                Modifier.focusRequester(restartFocus).focusProperties {
                    if (tv) {
                        up = closeFocus
                        down = below
                        left = playFocus
                        right = rightColumn
                    }
                },
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // This button runs jump, which clears the tabs, switches season and starts the scroll.
            if (continuing != null) CinemaSecondaryButton(
                jump,
                Modifier.heightIn(min = 44.dp).focusRequester(belowActions)
                    .focusProperties { if (tv) { up = playFocus; right = listFocus } }
                    .focusOutline().testTag("series-jump"),
            ) { Text("Odcinek S${continuing.season}:E${continuing.number}") }
            CinemaSecondaryButton(
                { model.toggle(entry) },
                Modifier.heightIn(min = 44.dp).focusRequester(listFocus)
                    .focusProperties { if (tv) { up = playFocus; right = moreFocus } }
                    .focusOutline().testTag("detail-my-list"),
            ) { Text("Moja lista") }
            IconButton(
                { options.value = entry },
                Modifier.focusRequester(moreFocus)
                    .focusProperties { if (tv) { up = playFocus; right = rightColumn } }
                    .focusOutline().testTag("series-options"),
            ) { Icon(Icons.Default.MoreHoriz, "Dalsze opcje serialu") }
        }
        // Progress is shown for the next episode, or for the series entry when nothing continues.
        ViewingProgress(model, continuing?.entry ?: entry, Modifier.widthIn(max = 420.dp))
    }
}

/** Season menu; choosing a season starts its list from the top, or from the next episode. */
@Composable
private fun SeriesDetailsSeasonPicker(
    tv: Boolean,
    seasons: List<Int>,
    seasonFocus: FocusRequester,
    episodes: List<Episode>,
    scope: CoroutineScope,
    list: LazyListState,
    anchorIndex: Int,
    season: MutableIntState,
    playFocus: FocusRequester,
    firstFocus: FocusRequester,
) {
    // firstFocus reaches the picker row as a whole, that is its first focusable control.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp).focusRequester(firstFocus),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // same is read before season is overwritten. Picking the current season again scrolls to
        // anchorIndex, the next episode; any other season starts at item 0. For example, in season
        // 2 with anchorIndex 4, picking 2 scrolls to 4 and picking 3 scrolls to 0.
        SeasonSelector(seasons, season.intValue,
            Modifier.weight(1f).focusRequester(seasonFocus).focusProperties { if (tv) left = playFocus }) {
            val same = it == season.intValue
            season.intValue = it
            scope.launch { list.scrollToItem(if (same) anchorIndex else 0) }
        }
        // The count is for the current season's filtered episodes, not the whole series.
        Text("Odcinki: ${episodes.size}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
}

@Composable
private fun SeriesDetailsEmptyOrError(model: TvModel, entry: Entry, episodes: List<Episode>) {
    // Busy wins over an error, and an error wins over an empty list; with episodes and no busy or
    // error state, nothing is drawn.
    when {
        model.detailBusy -> LinearProgressIndicator(Modifier.fillMaxWidth())
        model.detailError.isNotBlank() -> Column {
            Text(model.detailError, color = MaterialTheme.colorScheme.error)
            // Retry calls model.detail again for the same entry; busy and error are read back from
            // the model.
            TextButton({ model.detail(entry) }, Modifier.focusOutline()) { Text("Spróbuj ponownie") }
        }
        episodes.isEmpty() -> Text("Dostawca nie udostępnił odcinków tego serialu.",
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** One episode row; the row plays it, the options button opens its options. */
@Composable
private fun SeriesDetailsEpisodeItem(
    episodes: List<Episode>,
    i: Int,
    model: TvModel,
    watched: Boolean,
    continuing: Episode?,
    options: MutableState<Entry?>,
) {
    val episode = episodes[i]
    val entry = episode.entry
    // This episode matches the next episode by entry id; the match highlights the card and can add
    // the "Następny" note.
    val next = entry.id == continuing?.entry?.id
    // Resume progress for this episode; above 0 it wins over the play count in the caption.
    val progress = model.resume(entry)
    // Play counts are looked up only for a series that has been watched at all.
    val plays = if (watched) model.playCount(entry) else 0
    // The whole row is clickable and requests playback, while the trailing icon button only opens
    // options.
    CinemaRowCard(Modifier.fillMaxWidth().testTag("episode-card-${entry.id}"), selected = next) {
        Row(
            Modifier.fillMaxWidth().focusOutline().clickable { model.requestPlayback(entry) }.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(Modifier.size(48.dp).clip(CinemaSquare).background(MaterialTheme.colorScheme.surfaceContainerHigh),
                contentAlignment = Alignment.Center) {
                Text(episode.number.toString(), fontWeight = FontWeight.Bold, fontSize = 20.sp)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(entry.displayTitle, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold)
                // Progress comes first, then play count, then the next-episode note. For example,
                // progress 0, two plays and next true give " · Obejrzano 2×".
                val usage = if (progress > 0) " · Kontynuuj od ${elapsed(progress)}"
                    else if (plays > 0) " · Obejrzano ${plays}×" else if (next) " · Następny" else ""
                Text("S${episode.season}:E${episode.number}$usage", fontSize = 12.sp,
                    color = if (progress > 0 || next) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                if (entry.plot.isNotBlank()) Text(entry.plot, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            // The options dialog opened here shows the restart button, because an episode entry
            // has a non-blank parentId.
            IconButton({ options.value = entry }, Modifier.testTag("episode-options-${entry.id}")) {
                Icon(Icons.Default.MoreVert, "Dalsze opcje odcinka")
            }
        }
    }
}

@Composable
private fun SeriesDetailsPoster(entry: Entry) {
    // With neither a backdrop nor a poster nothing is drawn, but the phone list item still exists
    // and keeps its index.
    if (entry.backdrop.isBlank() && entry.poster.isBlank()) return
    TvBackdropArtwork(entry, Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(CinemaCardShape))
}

@Composable
private fun SeriesDetailsPlot(entry: Entry) {
    PlotSummary(entry.plot, Modifier.testTag("series-plot-toggle"))
}

/** Phone tabs: episodes, information and similar titles; the episodes tab clears the other two. */
@Composable
private fun SeriesDetailsMobileTabs(relatedTab: MutableState<Boolean>, infoTab: MutableState<Boolean>) {
    // The related tab wins over the info tab for the selected index. The three click handlers set
    // both flags, so at most one is true after any tap.
    TabRow(if (relatedTab.value) 2 else if (infoTab.value) 1 else 0) {
        Tab(!relatedTab.value && !infoTab.value, { relatedTab.value = false; infoTab.value = false },
            text = { Text("Odcinki", maxLines = 1, softWrap = false) })
        Tab(infoTab.value, { relatedTab.value = false; infoTab.value = true },
            text = { Text("Informacje", maxLines = 1, softWrap = false) })
        Tab(relatedTab.value, { infoTab.value = false; relatedTab.value = true },
            text = { Text("Podobne", maxLines = 1, softWrap = false) })
    }
}

@Composable
private fun SeriesDetailsInfo(entry: Entry) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rows with a blank value are dropped. For example, with no subtitle languages, the joined
        // string is empty and the "Napisy" row is left out.
        listOf("Gatunek" to entry.category, "Rok" to entry.year,
            "Dźwięk" to entry.audioLanguages.joinToString(", "),
            "Napisy" to entry.subtitleLanguages.joinToString(", ")).filter { it.second.isNotBlank() }.forEach { (label, value) ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.widthIn(min = 96.dp))
                Text(value)
            }
        }
        // The plot is shown in full here, with no line cap, and falls back to the same text as the
        // wide layout.
        Text(entry.plot.ifBlank { "Opis serialu nie jest dostępny." },
            color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 22.sp)
    }
}
