/*
 * Turns one entry's ExoPlayer events into Compose state and model calls. On a failure it sets the
 * error message, records the problem, clears the loading flag and passes the error code to the
 * model. Buffering and idle states set the loading flag. A change in selected tracks can turn off
 * text tracks.
 */
package pl.calmeto.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

class ChannelPreviewListener(
    private val context: Context,
    private val entry: Entry,
    private val model: TvModel,
    private val errorState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val player: ExoPlayer,
) : Player.Listener {
    override fun onPlayerError(failure: PlaybackException) {
        errorState.value = playbackErrorMessage(failure)
        PlaybackProblems(context).record(entry, failure)
        loadingState.value = false
        model.onPlaybackSourceFailure(entry, failure.errorCode)
    }

    override fun onPlaybackStateChanged(state: Int) {
        loadingState.value = state == Player.STATE_BUFFERING || state == Player.STATE_IDLE
    }

    // Subtitles are switched off as soon as a non-Polish text track is selected.
    override fun onTracksChanged(tracks: Tracks) {
        // Only selected tracks in text groups count. A track with no language is checked as an
        // empty string.
        val hasOtherText = tracks.groups.any { group ->
            group.type == C.TRACK_TYPE_TEXT && (0 until group.length).any { index ->
                group.isTrackSelected(index) &&
                    !SubtitleEditions.polish(group.getTrackFormat(index).language.orEmpty())
            }
        }
        if (hasOtherText) {
            // Copying through buildUpon keeps the other selection settings while every text track
            // is disabled, Polish ones included.
            player.trackSelectionParameters = player.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
        }
    }
}
