/*
 * Shows the versions of an entry that the model allows, as chips. It keeps only the media options
 * whose edition passes editionAllowed, hands them to distinctVersions, then draws the chips in one
 * of two layouts. The compact layout puts a short label inline with the chips. The full layout
 * puts a counted heading above them.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Lists the allowed versions of an entry as chips. */
@Composable
fun AvailableVersions(
    model: TvModel,
    entry: Entry,
    compact: Boolean = false,
) {
    // Options with a disallowed edition are dropped here, so they never produce a chip.
    val allowedOptions = model.mediaOptions(entry).filter { option -> model.editionAllowed(option) }
    val versions = model.distinctVersions(allowedOptions, entry)
    if (compact) {
        FlowRow(
            modifier = Modifier.testTag("detail-versions"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // With 3 versions this reads "Wersje (3):"; with one version or none it reads
            // "Wersja:".
            Text(
                if (versions.size > 1) "Wersje (${versions.size}):" else "Wersja:",
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
            // Blank parts are removed and equal parts merged, so "Dubbing" and "Dubbing" become
            // one "Dubbing". If nothing is left, the chip says "Standardowa" for a single version,
            // or "Wersja 2" at index 1 among several.
            versions.forEachIndexed { index, version ->
                val label = listOf(model.channelVersionLabel(version), version.languageEdition.label)
                    .filter(String::isNotBlank)
                    .distinct()
                    .joinToString(" · ")
                    .ifBlank { if (versions.size == 1) "Standardowa" else "Wersja ${index + 1}" }
                // The chip is shown as selected only when exactly one version exists.
                CinemaChip(
                    text = label,
                    selected = versions.size == 1,
                )
            }
        }
        // Returning here keeps the full column from also being drawn in compact mode.
        return
    }
    Column(
        modifier = Modifier.testTag("detail-versions"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Dostępne wersje (${versions.size})", fontWeight = FontWeight.SemiBold)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Labels are built exactly as in the compact branch, so a change to one must be copied
            // to the other.
            versions.forEachIndexed { index, version ->
                val label = listOf(model.channelVersionLabel(version), version.languageEdition.label)
                    .filter(String::isNotBlank)
                    .distinct()
                    .joinToString(" · ")
                    .ifBlank { if (versions.size == 1) "Standardowa" else "Wersja ${index + 1}" }
                CinemaChip(
                    text = label,
                    selected = versions.size == 1,
                )
            }
        }
    }
}
