@file:JvmName("SettingsTvFocusKt")

package pl.calmeto.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * Null by default, so settingsFocus is a no-op outside a provided registry.
 */
val LocalSettingsTvFocus: ProvidableCompositionLocal<SettingsTvFocus?> =
    staticCompositionLocalOf { null }

/**
 * Registers a remembered FocusRequester under [id] in the current [SettingsTvFocus] while
 * composed, and marks [id] as placed once the element is laid out. Without a provided
 * registry the modifier is returned unchanged.
 */
@Composable
fun Modifier.settingsFocus(id: String): Modifier {
    val registry = LocalSettingsTvFocus.current ?: return this
    // Keyed on registry and id so either change gets a fresh requester.
    val requester = remember(registry, id) { FocusRequester() }
    DisposableEffect(registry, id) {
        registry.nodes[id] = requester
        // Clearing both entries keeps request() from reaching a removed element.
        onDispose {
            registry.nodes.remove(id)
            registry.placed.remove(id)
        }
    }
    // This fires on every reposition; adding to the set repeatedly is harmless.
    return focusRequester(requester).onGloballyPositioned { registry.placed += id }
}
