/*
 * Mirrors an ExoPlayer's state into Compose state holders for one Entry and reacts to errors,
 * track changes and the end of playback. After each batch of events, updatePresentation rewrites
 * the playing, buffering, status, seekable, duration and position holders from the player. The
 * separate callbacks handle a single restart, the subtitle and unsupported-track checks, and
 * closing the UI when non-live playback ends. Pause, seek, buffering and ready events go to
 * BufferingWatch, and what its ready step reports is passed to logProblem.
 */
package pl.calmeto.app

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

internal class PlaybackListener(
    val exoPlayer: ExoPlayer,
    val isPlayingState: MutableState<Boolean>,
    val bufferingState: MutableState<Boolean>,
    val statusState: MutableState<PlaybackStatus>,
    val seekableState: MutableState<Boolean>,
    val durationState: MutableLongState,
    val positionState: MutableLongState,
    val entry: Entry,
    val restartedFromStart: Ref.BooleanRef,
    val context: Context,
    val model: TvModel,
    val tv: Boolean,
    val errorState: MutableState<String>,
    val overlayState: MutableState<Boolean>,
    val missingLoggedState: MutableState<String>,
    val bufferingWatch: BufferingWatch,
    val mobileOptionsState: MutableState<Boolean>,
    val tracksDialogState: MutableState<Boolean>,
    val tvOptionsState: MutableState<Boolean>,
    val guideState: MutableState<Boolean>,
    val channelListState: MutableState<Boolean>,
    val playbackEndedState: MutableState<Boolean>,
    val controlsState: MutableState<Boolean>
) : Player.Listener {
        /**
         * Media3 calls this once after each batch of callbacks, so this snapshot overwrites what
         * the single callbacks below wrote to the same holders.
         */
        override fun onEvents(player: Player, events: Player.Events) = updatePresentation(
            exoPlayer,
            isPlayingState,
            bufferingState,
            statusState,
            seekableState,
            durationState,
            positionState
        )

        override fun onPlayerError(failure: PlaybackException) {
            // A VOD stream that fails mid-way is retried once from the start before reporting the error
            if (failure.errorCode == 2008 && entry.section != Section.LIVE &&
                !restartedFromStart.element && exoPlayer.currentPosition > 0L
            ) {
                restartedFromStart.element = true
                PlaybackProblems(context).record(entry, failure)
                // After an error the player is idle, so prepare is needed as well as the seek to
                // start loading again.
                exoPlayer.seekTo(0L)
                exoPlayer.prepare()
                return
            }
            errorState.value = playbackErrorMessage(failure)
            // A restarted stream that fails again is therefore recorded twice, once on each path.
            PlaybackProblems(context).record(entry, failure)
            model.onPlaybackSourceFailure(entry, failure.errorCode)
            if (!tv) overlayState.value = true
        }

        override fun onTracksChanged(tracks: Tracks) {
            // True when any selected text track has a language for which SubtitleEditions.polish
            // returns false; a missing language is passed as an empty string.
            val hasForeignText = tracks.groups.any { group ->
                group.type == C.TRACK_TYPE_TEXT && (0 until group.length).any { index ->
                    group.isTrackSelected(index) &&
                        !SubtitleEditions.polish(group.getTrackFormat(index).language.orEmpty())
                }
            }
            if (hasForeignText) {
                // Disables the whole text track type, not just the offending track, and the
                // setting stays in the player's parameters afterwards.
                exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
            }
            val missing = listOf(C.TRACK_TYPE_VIDEO to "obrazu", C.TRACK_TYPE_AUDIO to "dźwięku")
                .filter { (type, _) ->
                    val groups = tracks.groups.filter { it.type == type }
                    // A type counts as missing only if the stream has groups of it and none of
                    // their tracks is supported, so a stream with no audio groups is not flagged;
                    // with both types unsupported, the two labels are joined with " i ".
                    groups.isNotEmpty() && groups.none { group -> (0 until group.length).any(group::isTrackSupported) }
                }
                .map { it.second }

            if (missing.isNotEmpty()) {
                errorState.value = "Brak obsługi ${missing.joinToString(" i ")} w tej transmisji. Sprawdź ścieżki lub inną wersję kanału."
                overlayState.value = true
                val details = tracks.groups
                    .filter { it.type == C.TRACK_TYPE_VIDEO || it.type == C.TRACK_TYPE_AUDIO }
                    .flatMap { group -> (0 until group.length).filterNot(group::isTrackSupported).map { formatDetail(group.getTrackFormat(it)) } }
                    .distinct()
                // onTracksChanged can fire repeatedly with the same tracks, so the note is written
                // only when the message differs from the last one logged.
                if (missingLoggedState.value != errorState.value) {
                    missingLoggedState.value = errorState.value
                    PlaybackProblems(context).note(entry, "BRAK_OBSLUGI_SCIEZKI", (listOf(errorState.value) + details).filter { it.isNotBlank() }.joinToString(" · "))
                }
            }
        }

        override fun onIsPlayingChanged(value: Boolean) {
            isPlayingState.value = value
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // Only a switch to paused is reported; turning playWhenReady back on is not passed to
            // BufferingWatch.
            if (!playWhenReady) bufferingWatch.paused()
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            // Only seeks count; automatic transitions and other discontinuity reasons are ignored.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) bufferingWatch.seek()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            bufferingState.value = playbackState == Player.STATE_BUFFERING
            val now = SystemClock.elapsedRealtime()
            if (playbackState == Player.STATE_BUFFERING) {
                // The watch gets the time and whether playback was meant to run at that moment.
                bufferingWatch.buffering(now, exoPlayer.playWhenReady)
            }
            if (playbackState == Player.STATE_READY) {
                // ready returns a code and detail pair or null, and logProblem writes nothing for
                // null.
                logProblem(
                    exoPlayer, context, entry, model,
                    bufferingWatch.ready(now)
                )
            }
            // Ending a non-live item unlocks the player, closes every dialog and menu state, hides
            // the overlay and controls and sets playbackEnded; an ended live stream changes none
            // of these.
            if (playbackState == Player.STATE_ENDED &&
                entry.section != Section.LIVE
            ) {
                model.playerLocked = false
                mobileOptionsState.value = false
                tracksDialogState.value = false
                tvOptionsState.value = false
                guideState.value = false
                channelListState.value = false
                playbackEndedState.value = true
                overlayState.value = false
                controlsState.value = false
            }
        }

    }

private fun updatePresentation(
    player: ExoPlayer,
    isPlayingState: MutableState<Boolean>,
    bufferingState: MutableState<Boolean>,
    statusState: MutableState<PlaybackStatus>,
    seekableState: MutableState<Boolean>,
    durationState: MutableLongState,
    positionState: MutableLongState
) {
    isPlayingState.value = player.isPlaying
    bufferingState.value = player.playbackState == Player.STATE_BUFFERING
    // The status combines playback state, isPlaying, playWhenReady and whether an error is set.
    statusState.value = PlaybackStatus.from(player.playbackState, player.isPlaying, player.playWhenReady, player.playerError != null)
    seekableState.value = player.isCurrentMediaItemSeekable
    // An unknown duration (C.TIME_UNSET) is kept as 0.
    durationState.longValue = player.duration.coerceAtLeast(0L)
    positionState.longValue = player.currentPosition.coerceAtLeast(0L)
}

/** Notes a start or buffering problem reported by BufferingWatch, with the playing video format. */
internal fun logProblem(player: ExoPlayer, context: Context, entry: Entry, model: TvModel, problem: Pair<String, String>?) {
    val (code, detail) = problem ?: return
    // Blank parts are dropped, so with no video format the note is the detail alone; otherwise the
    // detail and the format are joined with " · ".
    PlaybackProblems(context).note(entry, code, listOfNotNull(detail, player.videoFormat?.let(::formatDetail)).filter { it.isNotBlank() }.joinToString(" · "))
}
