/*
 * Renders one on/off setting as a full-width card row: the stored boolean for the key is read,
 * shown in a switch, and flipped by clicking anywhere on the card.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The card handles the click. Toggleable passes the negated value to the remembered lambda, which
 * stores it under the key. The lambda is rebuilt only when settings or key changes.
 */
@Composable
fun SettingToggle(title: String, key: String, settings: AppSettings, default: Boolean = true) {
    val initial = settings.bool(key, default)
    val tvMode = LocalTvMode.current
    CinemaRowCard(
        modifier = Modifier.fillMaxWidth().heightIn(min = if (tvMode) 56.dp else 64.dp).toggleable(initial, true, Role.Switch, remember(settings, key) { { checked: Boolean -> settings.put(key, checked) } }).testTag("setting-$key"),
    ) {
        Row(Modifier.fillMaxWidth().heightIn(min = if (tvMode) 56.dp else 64.dp).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(title, fontSize = 16.sp, lineHeight = 22.sp, modifier = Modifier.weight(1f), maxLines = 3, overflow = TextOverflow.Ellipsis)
            // With a null onCheckedChange the switch takes no clicks of its own, so each press is
            // handled once, by the card. TV mode shrinks the switch to 44 by 28 dp.
            Switch(initial, null, modifier = Modifier.then(if (tvMode) Modifier.size(width = 44.dp, height = 28.dp) else Modifier), colors = cinemaSwitchColors())
        }
    }
}
