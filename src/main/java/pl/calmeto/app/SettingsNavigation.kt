package pl.calmeto.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Navigation and focus helpers for the settings screen, plus the SettingsNote text composable.

// Opens the next level: a group when none is selected yet, otherwise a sub-entry of the group.
internal fun focusBranch(
    model: TvModel,
    group: MutableState<String>,
    sub: MutableState<String>,
    focusFirst: MutableState<Boolean>,
    next: String
) {
    // Navigation is frozen while a password change is in progress.
    if (model.changingPassword) return
    // Only two levels exist: once a group is set, each call replaces the sub-entry.
    if (group.value.isBlank()) group.value = next else sub.value = next
    focusFirst.value = true
}

internal fun updateCategory(model: TvModel, group: MutableState<String>, sub: MutableState<String>) {
    model.settingsCategory = SettingsTree.path(group.value, sub.value)
}

// Goes one level back, remembering the left entry so it can be focused again.
internal fun navigateUp(
    model: TvModel,
    tv: Boolean,
    sub: MutableState<String>,
    pending: MutableState<String?>,
    group: MutableState<String>
) {
    if (model.changingPassword) return
    // Only the deepest open level is cleared, so each call goes back exactly one level.
    when {
        sub.value.isNotBlank() -> {
            pending.value = "action:${sub.value}"
            sub.value = ""
        }
        group.value.isNotBlank() -> {
            pending.value = "action:${group.value}"
            group.value = ""
        }
        else -> model.screen = if (tv) "home" else "more"
    }
}

// Left leaves the list (back to the menu or one level up); up and down stay inside the list.
internal fun listFocusRequester(
    scope: CoroutineScope,
    toMenu: () -> Unit,
    group: MutableState<String>,
    model: TvModel,
    tv: Boolean,
    sub: MutableState<String>,
    pending: MutableState<String?>,
    direction: FocusDirection
): FocusRequester = when (direction) {
    FocusDirection.Left -> {
        scope.launch {
            // A blank group means the top level, where Left returns to the menu instead of going
            // up.
            if (group.value.isBlank()) toMenu() else navigateUp(model, tv, sub, pending, group)
        }
        // Cancel stops the default move, so only the launched navigation changes focus.
        FocusRequester.Cancel
    }
    FocusDirection.Up, FocusDirection.Down -> FocusRequester.Cancel
    else -> FocusRequester.Default
}

@Composable fun SettingsNote(text: String) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
        color = CinemaMuted,
        fontSize = 13.sp,
        lineHeight = 19.sp
    )
}
