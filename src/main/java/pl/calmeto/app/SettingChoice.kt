/*
 * Renders three settings controls that read a stored value through AppSettings and write changes
 * back with settings.put. SettingChoice shows the current option's label on a row; tapping the row
 * opens an AlertDialog listing every option. Picking an option, pressing OK or dismissing the
 * dialog all go through close(), which hides the dialog and raises a flag that returns focus to
 * the row in TV mode. SettingNumber steps an int between bounds, and SwitchSetting toggles a
 * boolean.
 */
package pl.calmeto.app

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.withFrameNanos

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun SettingChoice(title: String, key: String, options: List<Pair<String, String>>, default: String, settings: AppSettings) {
    val selectedFocus = remember { FocusRequester() }
    var opened by remember { mutableStateOf(false) }
    val value = settings.string(key, default)
    val trigger = remember { FocusRequester() }
    // Set by close() and read by the LaunchedEffect below, so focus is restored only after the
    // dialog was actually closed.
    var restoreFocus by remember { mutableStateOf(false) }

    fun close() {
        opened = false
        restoreFocus = true
    }

    val window = LocalWindowInfo.current.isWindowFocused
    val tv = LocalTvMode.current
    // On TV, give focus back to the setting row once the dialog has closed.
    LaunchedEffect(restoreFocus, window) {
        if (tv && restoreFocus && window) {
            // Defers the focus request by one frame, so it runs after the recomposition that
            // removed the dialog.
            withFrameNanos { }
            trigger.requestFocus()
            // If the window is unfocused, the flag stays true, and the effect runs again once the
            // window regains focus.
            restoreFocus = false
        }
    }

    Box(Modifier.focusRequester(trigger)) {
        // If the stored value matches no option, the raw default string is shown, not its label.
        // For example, stored "x" with no "x" option shows default as is.
        val label = options.firstOrNull { it.first == value }?.second ?: default
        SettingsAction(title, label) { opened = true }
    }

    if (opened) {
        AlertDialog(
            onDismissRequest = { close() },
            confirmButton = { TextButton({ close() }) { Text("OK") } },
            title = { Text(title) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    options.forEach { (optionValue, optionLabel) ->
                        TextButton(
                            onClick = { settings.put(key, optionValue); close() },
                            modifier = Modifier.fillMaxWidth()
                                .then(if (optionValue == value) Modifier.initialTvFocus(selectedFocus) else Modifier)
                                .focusOutline()
                                .testTag("setting-choice-$key-$optionValue")
                        ) { Text(optionLabel) }
                    }
                }
            }
        )
    }
}

@Composable
fun SettingNumber(title: String, key: String, value: Int, minimum: Int, maximum: Int, step: Int, settings: AppSettings) {
    SettingsRow(title) {
        // The value comes from the caller, not from settings. With value 3, step 5 and minimum 0,
        // this stores 0 rather than -2.
        OptionChip("–") { settings.put(key, (value - step).coerceAtLeast(minimum)) }
        Text(
            "$value",
            modifier = Modifier.width(56.dp).padding(horizontal = 8.dp),
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            fontWeight = FontWeight.Bold,
            color = SpatialTheme.current.icon
        )
        // With value 98, step 5 and maximum 100, this stores 100 rather than 103.
        OptionChip("+") { settings.put(key, (value + step).coerceAtMost(maximum)) }
    }
}

@Composable
fun SwitchSetting(title: String, description: String, key: String, fallback: Boolean, settings: AppSettings) {
    // Uses fallback when the key has no stored boolean.
    val checked = settings.bool(key, fallback)
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).focusOutline(RoundedCornerShape(14.dp)),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Writes the switch's new state straight to the key; the switch gets its own focus and
            // outline, separate from the outlined row around it.
            Switch(checked, { settings.put(key, it) }, modifier = Modifier.focusable().focusOutline())
        }
    }
}
