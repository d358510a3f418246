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
        // && binds tighter than ||, so TV is always wide and elsewhere the box must be at least
        // 700dp wide and wider than tall. An 800x600 box is wide; 800x900 and 650x300 are not.
        val wide = tv || boxScope.maxWidth >= 700.dp &&
            boxScope.maxWidth > boxScope.maxHeight
        // Keyed on the layout, season and episode list as well as the flag, so a requested jump is
        // run again when episodes for a new season arrive or the layout swaps between list and
        // mobileList.
        LaunchedEffect(jumpRequested.value, wide, season.intValue, episodes) {
            seriesDetailsJumpEffect(
                episodes, wide, list, anchorIndex,
                mobileList, jumpRequested, infoTab
            )
        }
        // The tabs are cleared because episode rows are composed only when neither tab is shown.
        // With no continuing episode the season stays as it is. Setting jumpRequested re-keys the
        // effect above.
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
                TextButton(
                    { model.closeDetail() },
                    Modifier.focusRequester(closeFocus).focusProperties {
                        // On TV, down from close goes straight to the play action.
                        if (tv) down = playFocus
                    }.focusOutline().testTag(
                        if (tv) "detail-close" else "page-back"
                    )) { SeriesBackLabel(tv) }
                Text("SERIAL", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp, letterSpacing = 2.sp)
            }
            if (wide) {
                Row(Modifier.weight(1f).padding(top = 12.dp, bottom = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                    verticalAlignment = Alignment.Top) {
                    // The column weights 0.44 and 0.56 split the row width between the two
                    // columns, after the 28dp gap.
                    Column(Modifier.weight(.44f).fillMaxHeight(),
                        horizontalAlignment = Alignment.Start) {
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
                            // The check runs again only when focus enters or leaves the actions,
                            // or when the scroll crosses zero, not on every scrolled pixel.
                            var actionsFocused by
                                remember { mutableStateOf(false) }
                            val hasScrolled = leftScroll.value > 0
                            LaunchedEffect(actionsFocused, hasScrolled) {
                                if (!actionsFocused) return@LaunchedEffect
                                when {
                                    leftScroll.value > 0 ->
                                        leftScroll.animateScrollTo(0)
                                    else -> {
                                        // If the column has not scrolled yet when focus arrives, a
                                        // second check after 48ms catches a scroll that starts
                                        // just after focus lands.
                                        kotlinx.coroutines.delay(48)
                                        when {
                                            leftScroll.value > 0 ->
                                                leftScroll.animateScrollTo(0)
                                        }
                                    }
                                }
                            }
                            // hasFocus is true while any child holds focus, so moving between
                            // action buttons does not reset actionsFocused.
                            Column(
                                Modifier.onFocusChanged {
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
                            // A blank plot shows fallback text. The text is capped at four lines,
                            // and the full plot opens from the button below.
                            Text(
                                entry.plot.ifBlank { "Opis serialu nie jest dostępny." },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 15.sp, lineHeight = 22.sp,
                                maxLines = 4, overflow = TextOverflow.Ellipsis
                            )
                            if (hasPlot) TextButton(
                                { fullPlot.value = true },
                                Modifier.focusRequester(plotFocus)
                                    .focusProperties {
                                        // left, and down when there is no related target, point
                                        // back at this button so focus stays put. down goes to the
                                        // related button only while it is composed here (related
                                        // tab closed). right follows whichever right-column
                                        // control is showing.
                                        if (tv) {
                                            up = listFocus
                                            left = plotFocus
                                            down = if (!related.isEmpty() && !relatedTab.value)
                                                relatedFocus else plotFocus
                                            right = if (relatedTab.value)
                                                relatedTabFocus else seasonFocus
                                        }
                                    }.focusOutline().testTag("series-plot-more")
                            ) { Icon(Icons.Default.MoreHoriz,
                                "Pokaż cały opis") }
                            // The related button lives here only while the related tab is closed.
                            // When the tab is open, relatedFocus is attached to the copy in the
                            // right column instead, so one node holds the requester at a time.
                            if (!relatedTab.value) {
                                RelatedTitlesButton(
                                    model, entry,
                                    Modifier.focusRequester(relatedFocus)
                                        .focusProperties {
                                            if (tv) {
                                                // The plot button exists only when hasPlot is true,
                                                // so up falls back to listFocus otherwise.
                                                up = if (hasPlot) plotFocus else listFocus
                                                left = playFocus
                                                // The inline rail is composed only when similar
                                                // titles exist, so otherwise focus goes right to the
                                                // season picker.
                                                right = if (related.similar.isNotEmpty())
                                                    inlineRelatedFocus else seasonFocus
                                                // down points at itself, so focus stops at the
                                                // bottom of the left column.
                                                down = relatedFocus
                                            }
                                        },
                                    showResults = false
                                )
                            }
                        }
                    }
                    Column(Modifier.weight(.56f).fillMaxHeight(),
                        horizontalAlignment = Alignment.Start) {
                        // Tab index 1 is "Podobne" and 0 is "Odcinki". This must match the tab
                        // order below.
                        TabRow(if (relatedTab.value) 1 else 0,
                            modifier = Modifier.padding(bottom = 12.dp)) {
                            Tab(!relatedTab.value, {
                                relatedTab.value = false
                            }, Modifier.focusRequester(episodesTabFocus).focusProperties {
                                if (tv) {
                                    left = playFocus
                                    // Same rule as the related button: the inline rail can take
                                    // focus only when it is composed.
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
                                    forcedExpanded = true
                                )
                            }
                        } else {
                            // Slot height follows the rail card plus its font-scaled caption and title
                            val similarHeight = 108.dp +
                                maxOf(30.dp, 27.dp * LocalDensity.current.fontScale + 3.dp) +
                                6.dp + 8.dp +
                                maxOf(24.dp, 24.dp * LocalDensity.current.fontScale)
                            // Fixed slot height keeps the season picker and episode list in the
                            // same place whether the rail, the progress bar or the empty message
                            // is shown. At fontScale 1.0 it is 108+30+14+24 = 176dp. At 1.5 it is
                            // 108+43.5+14+36 = 201.5dp.
                            Box(Modifier.fillMaxWidth().height(similarHeight)
                                .testTag("series-inline-similar-slot"),
                                contentAlignment = Alignment.TopStart) {
                                // Opening a similar title from the rail hands focus back to the
                                // season picker.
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
                                    // While related titles are still loading, a progress bar shows
                                    // instead of the empty message.
                                    if (related.loading)
                                        LinearProgressIndicator(Modifier.fillMaxWidth())
                                    else Text("Brak pasujących propozycji w zapisanej bibliotece.",
                                        style = MaterialTheme.typography.bodySmall)
                                }
                            }
                            SeriesDetailsSeasonPicker(
                                tv, seasons, seasonFocus, episodes,
                                scope, list, anchorIndex, season, playFocus, firstFocus
                            )
                            SeriesDetailsEmptyOrError(model, entry, episodes)
                            // weight(1f) gives the list whatever height is left under the tabs,
                            // rail and picker, and it scrolls on its own.
                            LazyColumn(
                                Modifier.weight(1f)
                                    .testTag("series-episodes"),
                                list,
                                verticalArrangement =
                                    Arrangement.spacedBy(10.dp),
                                contentPadding = PaddingValues(bottom = 8.dp)
                            ) {
                                // Keys are episode entry ids, so they must be unique within
                                // episodes. Compose rejects duplicate keys in one lazy list, and
                                // stable keys keep row state when the list changes.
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
                // The plot is shown only on the default tab. The info and related tabs replace it.
                if (!infoTab.value && !relatedTab.value) {
                    item { SeriesDetailsPlot(entry) }
                }
                // Available versions are hidden only on the related tab.
                if (!relatedTab.value) {
                    item { AvailableVersions(model, entry) }
                }
                item { SeriesDetailsMobileTabs(relatedTab, infoTab) }
                if (relatedTab.value) {
                    item { RelatedTitlesButton(model, entry, forcedExpanded = true) }
                } else if (infoTab.value) {
                    item { SeriesDetailsInfo(entry) }
                } else {
                    // The season picker and the empty/error state share one lazy item, so they
                    // scroll together as a block above the episode rows.
                    item {
                        SeriesDetailsSeasonPicker(
                            tv, seasons, seasonFocus, episodes,
                            scope, list, anchorIndex, season, playFocus, firstFocus
                        )
                        SeriesDetailsEmptyOrError(model, entry, episodes)
                    }
                    // Same unique-id key rule as the wide episode list.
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
