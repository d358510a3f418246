/*
 * Resumes a player, preparing it first when it is idle.
 */
package pl.calmeto.app

import androidx.media3.common.Player

internal fun Player.resumePlayback() {
    if (playbackState == Player.STATE_IDLE) prepare()
    play()
}
