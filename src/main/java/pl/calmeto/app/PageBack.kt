/*
 * Builds two header controls: a back row with a back button and a one-line title, and a pill that
 * shows the current source and opens the source list through the shared model. The back row reads
 * LocalTvMode and uses smaller heights, padding, icon and fonts in TV mode. The pill sets the
 * model's return screen and then its screen, so navigation happens by changing state.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Uses the default tag "page-back", so tests can find the back button when callers pass no tag.
 */
@Composable
fun PageBack(title: String, back: () -> Unit) = PageBack(title, back, "page-back")

@Composable
fun PageBack(title: String, back: () -> Unit, tag: String) {
    val tv = LocalTvMode.current
    // On TV the button is fixed at 32 dp inside a row at least 36 dp tall. Otherwise the row is at
    // least 56 dp and the button keeps its default height.
    val buttonModifier = if (tv) Modifier.height(32.dp) else Modifier
    Row(
        Modifier.fillMaxWidth().heightIn(min = if (tv) 36.dp else 56.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        TextButton(
            back,
            buttonModifier.testTag(tag),
            contentPadding = if (tv) PaddingValues(horizontal = 8.dp, vertical = 0.dp) else ButtonDefaults.TextButtonContentPadding
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null, Modifier.size(if (tv) 20.dp else 24.dp))
            Spacer(Modifier.width(6.dp))
            Text("Wróć", fontSize = 14.sp)
        }
        // weight(1f) gives the title the width left after the button, and a long title is cut to
        // one line with an ellipsis.
        Text(title, Modifier.weight(1f), fontSize = if (tv) 16.sp else 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// Opens the source list; the account screen later returns to home in the TV interface, otherwise to "more".
@Composable
fun SourcePill(model: TvModel) {
    // The lambda is remembered per model instance, so it is rebuilt only when a different model is
    // passed.
    val openSources = remember(model) {
        {
            // The "interface" setting is read at click time, so the value current at the tap
            // decides the return target.
            model.accountReturnScreen = if (model.settings.string("interface") == "tv") "home" else "more"
            model.screen = "sources"
        }
    }
    TextButton(openSources, contentPadding = PaddingValues(0.dp)) {
        Icon(Icons.Default.Circle, null, Modifier.size(6.dp))
        Spacer(Modifier.width(7.dp))
        // With no source set, "Zaloguj się" is shown in place of a display name.
        Text(model.source?.let { it.displayName } ?: "Zaloguj się", overflow = TextOverflow.Ellipsis, maxLines = 1)
        Icon(Icons.Default.KeyboardArrowDown, null)
    }
}
