/*
 * Shows a full-width loading status for the film and series library, with a muted label above a
 * thin accent-coloured bar. One progress value drives both children through the same check, so the
 * label's percentage and the bar's mode always switch together. The column's test tag lets UI
 * tests find the block.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Library loading bar: a label and a progress indicator; a negative progress shows an indeterminate bar.
@Composable
fun LibraryLoadingBar(
    progress: Float,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("library-loading"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The percentage is truncated, not rounded: 0.457 gives 45.7, which toInt turns into 45%.
        Text(
            if (progress >= 0f) {
                "Wczytywanie filmów i seriali… ${(100 * progress).toInt()}%"
            } else {
                "Wczytywanie filmów i seriali…"
            },
            color = CinemaMuted,
            style = MaterialTheme.typography.labelMedium
        )
        // Zero counts as determinate, so 0f shows an empty bar labelled 0%; NaN fails this check
        // and gets the indeterminate branch.
        if (progress >= 0f) {
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp),
                color = FrogAccent,
                trackColor = CinemaTrack
            )
        } else {
            // Leaving out progress selects the indeterminate overload, and the same height and
            // colours keep the layout steady when the mode flips.
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp),
                color = FrogAccent,
                trackColor = CinemaTrack
            )
        }
    }
}
