/*
 * Cleans up a channel preview when its Compose effect is disposed. It detaches the lifecycle
 * observer and the player listener, then returns the player to the model with a flag saying
 * whether to keep it.
 */
package pl.calmeto.app

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class ChannelPreviewDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val model: TvModel,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // Both detaches come before the release, so events raised while the player is released no
        // longer reach this preview's observer or listener.
        lifecycle.removeObserver(observer)
        player.removeListener(listener)
        // The player is kept while a non-live entry is playing or the activity is only being recreated.
        model.releasePlaybackPlayer(
            player,
            model.playing != null && !model.livePreview ||
                (context as? Activity)?.isChangingConfigurations == true,
        )
    }
}
