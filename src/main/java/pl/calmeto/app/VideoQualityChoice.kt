/*
 * One selectable video track: its group, index within it, and frame size.
 */
package pl.calmeto.app

import androidx.media3.common.Tracks

data class VideoQualityChoice(
    val group: Tracks.Group,
    val index: Int,
    val width: Int,
    val height: Int
)
