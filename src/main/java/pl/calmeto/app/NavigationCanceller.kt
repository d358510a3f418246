/*
 * Cancels the given TvMotion when a Compose disposable effect is disposed.
 */
package pl.calmeto.app

import androidx.compose.runtime.DisposableEffectResult

private class NavigationCanceller(private val navigation: TvMotion) : DisposableEffectResult {
    override fun dispose() {
        navigation.cancel()
    }
}
