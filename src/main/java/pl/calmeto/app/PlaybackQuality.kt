/*
 * Builds a video-quality picker for a Media3 player. videoQualityChoices turns the player's tracks
 * into one row per distinct supported resolution, highest first. PlaybackQuality keeps those
 * tracks in Compose state through a player listener and rebuilds the rows whenever the tracks
 * change. With fewer than two rows it shows only a source-quality note; otherwise a dropdown
 * either sets a video override or clears video overrides in the player's track selection
 * parameters, and records the choice in a local label.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks

/**
 * Only supported video tracks with positive width and height count. distinctBy keeps the first
 * track seen for each width-height pair, so two 1280x720 tracks in different groups give one row
 * pointing at the first. The stable sort then orders by height alone, for example 1080, 720, 480.
 */
fun videoQualityChoices(tracks: Tracks): List<VideoQualityChoice> {
    val rows = mutableListOf<VideoQualityChoice>()
    for (group in tracks.groups) {
        if (group.type != C.TRACK_TYPE_VIDEO) continue
        for (index in 0 until group.length) {
            val format = group.getTrackFormat(index)
            if (group.isTrackSupported(index) && format.width > 0 && format.height > 0) {
                rows += VideoQualityChoice(group, index, format.width, format.height)
            }
        }
    }
    return rows.distinctBy { it.width to it.height }.sortedByDescending { it.height }
}

@Composable
fun PlaybackQuality(player: Player) {
    // Keyed on player, so a new player instance resets this to that player's current tracks; the
    // listener keeps it updated afterwards.
    var tracks by remember(player) { mutableStateOf(player.currentTracks) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onTracksChanged(updated: Tracks) { tracks = updated }
        }
        player.addListener(listener)
        // Removing the listener on dispose or on a player change stops callbacks from writing into
        // state of a composition that has gone.
        onDispose { player.removeListener(listener) }
    }
    val choices = remember(tracks) { videoQualityChoices(tracks) }
    var expanded by remember { mutableStateOf(false) }
    // Label of a video override already set on the player, if any.
    var selected by remember(player) {
        mutableStateOf(
            player.trackSelectionParameters.overrides.values
                .firstOrNull { it.mediaTrackGroup.type == C.TRACK_TYPE_VIDEO }
                ?.let { override ->
                    override.trackIndices.firstOrNull()
                        ?.let { override.mediaTrackGroup.getFormat(it).height.takeIf { h -> h > 0 } }
                }?.let { "${it}p" }
        )
    }
    // Zero rows shows the plain label; exactly one row appends its height, for example 720p.
    if (choices.size < 2) {
        val height = choices.singleOrNull()?.height
        Text(
            text = height?.let { "Jakość źródłowa · ${it}p" } ?: "Jakość źródłowa",
            modifier = Modifier.testTag("source-quality"),
            style = MaterialTheme.typography.bodySmall
        )
        Text(text = "Źródło nie udostępnia wyboru jakości.", style = MaterialTheme.typography.bodySmall)
        return
    }
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.focusOutline().testTag("player-quality")) {
            Text("Jakość: ${selected ?: "Automatycznie"}")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(
                text = { Text("Automatycznie") },
                modifier = Modifier.focusOutline().testTag("player-quality-auto"),
                onClick = {
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_VIDEO).build()
                    selected = null
                    expanded = false
                }
            )
            choices.forEach { choice ->
                DropdownMenuItem(
                    modifier = Modifier.focusOutline().testTag("player-quality-${choice.height}"),
                    text = { Text("${choice.height}p") },
                    onClick = {
                        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                            .setOverrideForType(TrackSelectionOverride(choice.group.mediaTrackGroup, choice.index))
                            .build()
                        selected = "${choice.height}p"
                        expanded = false
                    }
                )
            }
        }
    }
}
