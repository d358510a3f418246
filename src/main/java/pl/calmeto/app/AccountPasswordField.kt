/*
 * Builds a password text field for the account screen, with a trailing button that switches
 * between masked and plain display, plus helpers for moving focus and submitting a password
 * change. The field keeps its own visibility flag in remembered state, while the caller owns the
 * text and receives each edit through the change callback. The submit helper calls the model only
 * when no change is already running and all three inputs are filled, and it hides the keyboard
 * first.
 */
package pl.calmeto.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/**
 * On TV this asks the finish requester for focus and swallows any exception that request throws.
 * The attempt counter goes up on every call, whatever the platform.
 */
private fun onFocusAttempt(
    tv: Boolean,
    column: ColumnScope,
    finish: FocusRequester,
    attempt: MutableIntState,
) {
    if (tv) {
        runCatching { finish.requestFocus() }
    }
    attempt.intValue += 1
}

private fun onSubmitPassword(
    model: TvModel,
    keyboard: SoftwareKeyboardController?,
    current: MutableState<String>,
    new: MutableState<String>,
    repeated: MutableState<String>,
) {
    // A second tap while changingPassword is true does nothing, and an empty value in any of the
    // three fields also blocks the call.
    if (!model.changingPassword && current.value.isNotEmpty() && new.value.isNotEmpty() && repeated.value.isNotEmpty()) {
        keyboard?.hide()
        model.changeAccountPassword(current.value, new.value, repeated.value)
    }
}

@Composable
fun AccountPasswordField(
    label: String,
    value: String,
    change: (String) -> Unit,
    enabled: Boolean,
    tag: String,
    modifier: Modifier = Modifier,
) {
    // The flag survives recomposition but starts masked each time the field enters composition.
    val visible = remember { mutableStateOf(false) }

    // The transformation changes only what is displayed. The value passed to change is always the
    // real text.
    val transformation = if (visible.value) {
        VisualTransformation.None
    } else {
        PasswordVisualTransformation()
    }

    val options = KeyboardOptions(keyboardType = KeyboardType.Password)

    OutlinedTextField(
        value = value,
        onValueChange = change,
        modifier = modifier
            .fillMaxWidth()
            .testTag(tag),
        enabled = enabled,
        label = { Text(label) },
        trailingIcon = {
            TextButton(
                onClick = { visible.value = !visible.value },
                modifier = Modifier.testTag("$tag-visibility"),
                enabled = enabled,
            ) {
                // The icon shows the action a tap will perform: VisibilityOff while the text is
                // shown, Visibility while it is masked.
                VisibilityIcon(visible)
            }
        },
        visualTransformation = transformation,
        keyboardOptions = options,
        singleLine = true,
    )
}

@Composable
private fun VisibilityIcon(visible: MutableState<Boolean>) {
    // The content description follows the same flag, so screen readers announce the action rather
    // than the current state.
    Icon(
        if (visible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        if (visible.value) "Ukryj hasło" else "Pokaż hasło",
    )
}
