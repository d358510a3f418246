/*
 * Renders one tappable settings row that is shorter in TV mode, with a title of up to two lines
 * and an optional one-line detail. The click handler, focus key and test tag all hang off the
 * card's modifier, and the key and tag both derive from the title, so two rows with the same title
 * share them.
 */
package pl.calmeto.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The SettingsAction row draws an optional icon, a title, an optional detail and a chevron
// inside a tappable card.

@Composable
fun SettingsAction(title: String, detail: String, icon: ImageVector? = null, action: () -> Unit) {
    val tv = LocalTvMode.current
    // The same minimum height is applied to both the card and the inner Row, so the padded content
    // fills at least the full card height.
    val rowHeight = if (tv) 56.dp else 64.dp
    CinemaRowCard(
        modifier = Modifier.fillMaxWidth().heightIn(min = rowHeight).settingsFocus("action:$title").clickable(onClick = action).testTag("settings-action-$title"),
    ) {
        Row(Modifier.fillMaxWidth().heightIn(min = rowHeight).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            if (icon != null) {
                // The icon has a null content description, so accessibility services read only the
                // title and detail text.
                Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = FrogAccent)
            }
            // The weight gives the text column all remaining width, so long text ellipsizes
            // instead of pushing the chevron off the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
                // A blank detail drops the second line entirely. Its color depends on whether an
                // icon is shown.
                if (detail.isNotBlank()) Text(detail, color = if (icon != null) LocalContentColor.current.copy(alpha = 0.78f) else inkOr(FrogAccent), fontSize = 13.sp, lineHeight = 18.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // The chevron is a text glyph rather than an icon, sized by font size.
            Text("›", color = FrogAccent, fontSize = 22.sp, lineHeight = 26.sp)
        }
    }
}
