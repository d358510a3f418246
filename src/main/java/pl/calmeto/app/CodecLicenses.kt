/*
 * Shows a short codec notice with two buttons, each of which reads a bundled licence text from the
 * app's assets into the licence state. A non-blank value opens a dialog that shows that text in a
 * height-capped, scrollable area. Dismissing the dialog or pressing its button resets the state to
 * empty, which hides the dialog. The close button catches up and down keys to scroll the text, so
 * the scroll state and coroutine scope are shared between the text and the button.
 */
package pl.calmeto.app

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun CodecLicenses() {
    val context = LocalContext.current
    // An empty value means no dialog, and the isNotBlank check also keeps a whitespace-only asset
    // from opening one.
    var licence by remember { mutableStateOf("") }
    Column {
        Text("Dodatkowe dekodery dźwięku: FFmpeg 6.1.6. Dekodowanie działa na urządzeniu.")
        // The whole asset is read synchronously inside the click handler, and use closes the
        // reader once readText returns.
        TextButton(
            onClick = { licence = context.assets.open("licenses/FFmpeg-LGPL-2.1.txt").bufferedReader().use { it.readText() } },
            modifier = Modifier.focusOutline(),
        ) { Text("Licencja FFmpeg") }
        TextButton(
            onClick = { licence = context.assets.open("licenses/Media3-Apache-2.0.txt").bufferedReader().use { it.readText() } },
            modifier = Modifier.focusOutline(),
        ) { Text("Licencja adaptera Media3") }
        Text(
            "Źródła FFmpeg: https://ffmpeg.org/releases/ffmpeg-6.1.6.tar.xz\nŹródła dekodera: https://github.com/androidx/media/tree/1.5.1/libraries/decoder_ffmpeg",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Remembered outside the if, so reopening the dialog keeps the previous scroll position.
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    if (licence.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { licence = "" },
            confirmButton = {
                TextButton(
                    onClick = { licence = "" },
                    // D-pad up/down scrolls the licence text while the button keeps focus
                    modifier = Modifier.focusOutline().onPreviewKeyEvent { event ->
                        val step = when (event.key) { Key.DirectionDown -> 300f; Key.DirectionUp -> -300f; else -> 0f }
                        // Only KeyDown is consumed. Key-up events and every other key return
                        // false, so Enter still reaches the button's click.
                        if (step != 0f && event.type == KeyEventType.KeyDown) {
                            // Launched in a coroutine because animateScrollBy suspends while it
                            // animates each 300-pixel step.
                            scope.launch { scroll.animateScrollBy(step) }
                            true
                        } else false
                    },
                ) { Text("Zamknij") }
            },
            title = { Text("Licencja") },
            text = { Text(licence, modifier = Modifier.heightIn(max = 360.dp).verticalScroll(scroll), style = MaterialTheme.typography.bodySmall) },
        )
    }
}
