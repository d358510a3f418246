/*
 * Turns a Media3 player state into one of six display states, each with a Polish caption. PAUSED
 * and PLAYING captions include the formatted elapsed position.
 */
package pl.calmeto.app

import androidx.media3.common.Player

/** Playback states with their visible captions. */
enum class PlaybackStatus {
    PREPARING,
    BUFFERING,
    PLAYING,
    PAUSED,
    ENDED,
    ERROR;

    fun caption(position: Long): String = when (this) {
        PREPARING -> "Przygotowywanie…"
        BUFFERING -> "Buforowanie…"
        PLAYING -> elapsed(position)
        PAUSED -> "Pauza · ${elapsed(position)}"
        ENDED -> "Zakończono"
        ERROR -> "Sprawdź źródło lub ponów odtwarzanie"
    }

    companion object {
        /**
         * The checks run in order, so a failure always wins. READY with playWhenReady but not
         * playing yet counts as PLAYING, IDLE with playWhenReady counts as PREPARING, and IDLE
         * without it counts as PAUSED.
         */
        fun from(state: Int, playing: Boolean, playWhenReady: Boolean, failed: Boolean = false): PlaybackStatus = when {
            failed -> ERROR
            state == Player.STATE_ENDED -> ENDED
            state == Player.STATE_BUFFERING -> BUFFERING
            state == Player.STATE_READY && !playing && !playWhenReady -> PAUSED
            state == Player.STATE_READY -> PLAYING
            playWhenReady -> PREPARING
            else -> PAUSED
        }
    }
}
