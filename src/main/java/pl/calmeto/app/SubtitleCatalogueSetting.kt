/*
 * Shows a settings row whose switch reads and writes the stored "subtitleEditions" value. The
 * whole card toggles it, storing "polish" when on and "hide" when off, while the inner Switch only
 * displays the state. TV mode uses a smaller minimum height and a smaller switch.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Part of the settings screen: the subtitle-catalogue switch row.
@Composable
fun SubtitleCatalogueSetting(settings: AppSettings) {
    // Any value but "hide", including a missing one read as "polish", counts as on; toggling off
    // and then on rewrites it to "polish".
    val enabled = settings.string("subtitleEditions", "polish") != "hide"
    val tv = LocalTvMode.current
    // Toggling at card level makes the whole row one tap target with switch semantics.
    CinemaRowCard(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (tv) 56.dp else 64.dp)
            .toggleable(
                value = enabled,
                role = Role.Switch,
                onValueChange = { settings.put("subtitleEditions", if (it) "polish" else "hide") }
            )
            .testTag("setting-subtitleEditions")
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (tv) 56.dp else 64.dp)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the label the width left beside the switch.
            Text(
                "Pokazuj również filmy tylko z napisami",
                modifier = Modifier.weight(1f),
                fontSize = 16.sp,
                lineHeight = 22.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
            // A null onCheckedChange keeps the Switch from taking clicks itself, so a tap is
            // handled once.
            Switch(
                checked = enabled,
                onCheckedChange = null,
                modifier = if (tv) Modifier.size(width = 44.dp, height = 28.dp) else Modifier,
                colors = cinemaSwitchColors()
            )
        }
    }
}
