/*
 * Draws a TV player overlay inside a parent Box, with a brand and clock header, a centre cluster
 * shown while paused, and a bottom panel holding the title, progress, time text, tool buttons and
 * error actions. The caller owns playback state, callbacks and most focus requesters, and this
 * code only reads them. D-pad movement between buttons is wired by hand with focusProperties,
 * linking the resume, episode-skip and tool buttons through shared FocusRequesters. What is drawn
 * depends on entry.section, with different layouts for LIVE, SERIES and other entries, and on
 * isPlaying and controls.
 */
package pl.calmeto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarViewWeek
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * position and duration must be in the same unit, because the progress bar divides one by the
 * other. The focus requesters passed in are attached to buttons here, so the caller can request
 * focus on them, for example on playFocus when pausing.
 */
@Composable
fun BoxScope.TvPlayerControls(
    entry: Entry,
    programme: Programme?,
    position: Long,
    duration: Long,
    isPlaying: Boolean,
    controls: Boolean,
    playFocus: FocusRequester,
    audioFocus: FocusRequester,
    toggle: () -> Unit,
    audio: () -> Unit,
    captions: () -> Unit,
    options: () -> Unit,
    channels: () -> Unit,
    guide: () -> Unit,
    onToolsFocus: (Boolean) -> Unit,
    error: String, retry: () -> Unit, openExternal: () -> Unit = {},
    previous: Entry? = null,
    following: Entry? = null,
    switchEpisode: (Entry) -> Unit = {},
    previousFocus: FocusRequester = FocusRequester(),
    nextFocus: FocusRequester = FocusRequester(),
    episodeFocus: (Boolean) -> Unit = {}
) {
    // remember keeps the same requester objects across recompositions, so the focusProperties
    // links built from them below stay valid.
    val guideFocus = remember { FocusRequester() }
    val channelsFocus = remember { FocusRequester() }
    // Being paused forces the header to show even when controls is false.
    if (controls || !isPlaying) {
        Row(Modifier.align(Alignment.TopStart).padding(horizontal = 32.dp, vertical = 22.dp)) {
            Text(
                "JANKES TV",
                color = Color(0x88FFFFFF),
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.2.sp
            )
        }
        Row(Modifier.align(Alignment.TopEnd).padding(horizontal = 32.dp, vertical = 22.dp)) {
            // The clock gets epoch seconds read during composition, so the time shown changes only
            // when this composable recomposes.
            Text(
                clock(System.currentTimeMillis() / 1000),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
    // The centre cluster exists only while paused, so playFocus is attached only then.
    if (!isPlaying) {
        Row(
            Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // EpisodeSkipButton draws nothing when its target is null, so a series without a
            // previous episode shows just the resume button.
            if (entry.section == Section.SERIES) EpisodeSkipButton(
                previous, true, switchEpisode, Modifier.focusRequester(previousFocus)
                    .focusProperties { right = playFocus }, episodeFocus
            )
            CinemaIconButton(
                toggle, Icons.Default.PlayArrow, "Wznów",
                Modifier.focusProperties {
                    // These links are set only when the neighbour entry exists, and the skip
                    // button that owns that requester is drawn only in that case.
                    if (previous != null) left = previousFocus
                    if (following != null) right = nextFocus
                }.focusRequester(playFocus).focusOutline(CinemaSquare).testTag("player-pause"),
                size = 68.dp
            )
            // Moving right from the next-episode button jumps down to the audio tool in the bottom
            // row.
            if (entry.section == Section.SERIES) EpisodeSkipButton(
                following, false, switchEpisode, Modifier.focusRequester(nextFocus)
                    .focusProperties { left = playFocus; right = audioFocus }, episodeFocus
            )
        }
    }
    // The gradient starts transparent at the top, reaches 74% CinemaVoid at 38% of the height and
    // 96% at the bottom, so text stays readable over video.
    Column(
        Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.38f to CinemaVoid.copy(alpha = .74f),
                    1f to CinemaVoid.copy(alpha = .96f)
                )
            )
            .padding(horizontal = 32.dp, vertical = 22.dp)
            .testTag("tv-player-controls"),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // For live entries the channel number is drawn as a small accent badge before the
            // title.
            if (entry.section == Section.LIVE) Text(
                entry.number.toString(),
                Modifier
                    .background(FrogAccent, RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = CinemaVoid,
                fontSize = 13.sp,
                fontWeight = FontWeight.Black
            )
            // A non-filling weight lets a long title shrink and ellipsize without pushing the live
            // badge off the row, while a short title keeps its natural width.
            Text(
                entry.displayTitle,
                Modifier.weight(1f, false),
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 30.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (entry.section == Section.LIVE) LiveBadge()
        }
        // "Na żywo" is the fallback subtitle when no programme is known for the channel.
        if (entry.section == Section.LIVE) Text(
            programme?.title ?: "Na żywo",
            color = CinemaMuted,
            fontSize = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (entry.section != Section.LIVE) {
            // For example, position 30 with duration 120 gives 0.25. A duration of zero or less
            // gives 0, and a position past the duration is clamped to 1.
            val progress = if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
            CinemaProgress(progress, Modifier.fillMaxWidth().testTag("tv-player-progress"), 5.dp)
        } else if (programme != null) {
            CinemaProgress(
                programme.progress(System.currentTimeMillis() / 1000),
                Modifier.fillMaxWidth(),
                5.dp
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An unknown duration (zero or less) is shown as a dash, for example "1:05 / —",
            // depending on how elapsed formats it.
            if (entry.section != Section.LIVE) Text(
                "${elapsed(position)} / ${if (duration > 0) elapsed(duration) else "—"}",
                color = Color(0xFFD0DCE8),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
            else if (programme != null) {
                // Minutes left in the programme, rounded up
                val now =
                    System.currentTimeMillis() / 1000; val remaining = ((programme.end - now + 59) / 60).takeIf { it > 0 }
                // With end − now = 61 s, (61 + 59) / 60 gives 2. Exactly 60 s gives 1. Once the
                // programme has ended, integer division gives 0 or less (for example (−30 + 59) /
                // 60 = 0), so remaining is null and the suffix is dropped.
                Text(
                    "${clock(programme.start)}–${clock(programme.end)}${remaining?.let { " · zostało $it min" } ?: ""}",
                    color = CinemaMuted,
                    fontSize = 15.sp
                )
            }
            // The weighted spacer pushes the tool group to the right edge.
            Spacer(Modifier.weight(1f))
            // hasFocus is true when any child button holds focus, so onToolsFocus reports whether
            // focus is anywhere in the tool group, not on one button.
            Row(
                Modifier.onFocusChanged { onToolsFocus(it.hasFocus) }.focusGroup(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                val pill = RoundedCornerShape(999.dp)
                // The channel list and guide buttons exist only for live entries, which is why the
                // audio button's left link below depends on the section.
                if (entry.section == Section.LIVE) {
                    CinemaToolButton(
                        channels, Icons.Default.LiveTv, "Kanały",
                        Modifier.focusRequester(channelsFocus).focusProperties {
                            // Pointing left back at itself keeps a left press on the first tool
                            // from leaving the row, and up goes to the resume button.
                            left = channelsFocus; right = guideFocus; up = playFocus
                        }.focusOutline(pill).testTag("player-channels")
                    )
                    CinemaToolButton(
                        guide, Icons.Default.CalendarViewWeek, "Program",
                        Modifier.focusRequester(guideFocus).focusProperties {
                            // Right from the guide goes to audio, the first tool button shared by
                            // every section.
                            right = audioFocus; up = playFocus
                        }.focusOutline(pill).testTag("player-guide-button")
                    )
                }
                CinemaToolButton(
                    audio, Icons.Default.VolumeUp, "Dźwięk",
                    Modifier.focusRequester(audioFocus).focusProperties {
                        up = playFocus
                        // A live entry goes left to the guide, a series with a next episode goes
                        // to the next-episode button, and any other case goes to the resume
                        // button.
                        left =
                            if (entry.section == Section.LIVE) guideFocus else if (entry.section == Section.SERIES && following != null) nextFocus else playFocus
                    }.focusOutline(pill).testTag("tv-player-audio")
                )
                // Captions and options have no explicit links, so Compose's default focus search
                // picks their neighbours.
                CinemaToolButton(
                    captions, Icons.Default.Subtitles, "Napisy",
                    Modifier.focusOutline(pill).testTag("tv-player-subtitles")
                )
                CinemaToolButton(
                    options, Icons.Default.Settings, "Opcje",
                    Modifier.focusOutline(pill).testTag("tv-player-options")
                )
            }
        }
        // A whitespace-only message counts as blank and hides the whole error block.
        if (error.isNotBlank()) {
            Text(error, color = MaterialTheme.colorScheme.error, maxLines = 3)
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Retry and the external-player action sit side by side under the message, and the
                // external action does nothing unless the caller supplies it.
                CinemaButton(
                    retry,
                    Modifier.focusOutline(),
                    icon = Icons.Default.Refresh
                ) {
                    Text("Spróbuj ponownie")
                }
                CinemaSecondaryButton(
                    openExternal,
                    Modifier.focusOutline()
                ) {
                    Text("Otwórz w innym odtwarzaczu")
                }
            }
        }
    }
}

/** Jumps to the neighbouring episode; without one there is nothing to show. */
@Composable
fun EpisodeSkipButton(
    target: Entry?,
    previous: Boolean,
    switchEpisode: (Entry) -> Unit,
    modifier: Modifier = Modifier,
    focused: (Boolean) -> Unit = {}
) {
    // Returning before emitting anything leaves the requester passed in the modifier unattached to
    // any node.
    target ?: return
    // isFocused reports only this button's own focus, unlike the hasFocus used for the tool group.
    CinemaIconButton(
        { switchEpisode(target) },
        if (previous) Icons.Default.SkipPrevious else Icons.Default.SkipNext,
        if (previous) "Poprzedni odcinek" else "Następny odcinek",
        modifier.onFocusChanged { focused(it.isFocused) }.focusOutline(CinemaSquare)
            .testTag(if (previous) "player-previous-episode" else "player-next-episode")
    )
}
