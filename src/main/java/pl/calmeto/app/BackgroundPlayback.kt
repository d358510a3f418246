/*
 * Keeps the single background playback session and bridges it to BackgroundPlaybackService. start
 * records the model's player, entry and account in session before asking Android for the
 * foreground service, because the service's onCreate reads that session and stops itself when it
 * is null; the service then reports back through connected. Teardown goes through stop,
 * returnToApp or serviceDestroyed. Each of these clears session and drops the service reference,
 * and they differ in whether the player is paused, stopped and released.
 */
package pl.calmeto.app

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class BackgroundPlayback(private val context: Context) {
    data class Session(val model: TvModel, val player: ExoPlayer, val key: String, val entry: Entry, val account: Source)

    var session: Session? = null
        private set
    private var service: BackgroundPlaybackService? = null

    fun owns(player: Player) = session?.player === player

    fun start(model: TvModel): Boolean {
        val player = model.playerInstance as? ExoPlayer ?: return false
        // Only a player that is actively playing qualifies: playWhenReady is set, the state is
        // neither idle nor ended, and there is no error.
        if (!player.playWhenReady || player.playbackState in setOf(Player.STATE_IDLE, Player.STATE_ENDED) || player.playerError != null) return false
        if (session?.player === player) return true
        // A different player may hold the session, so it is stopped and released before the new
        // one takes over.
        stop(true)
        val entry = model.playing ?: return false
        val account = model.playbackAccount ?: return false
        session = Session(model, player, model.playbackPlayerKey ?: "", entry, account)
        val intent = Intent(context, BackgroundPlaybackService::class.java)
        return try {
            ContextCompat.startForegroundService(context, intent)
            true
        } catch (_: Exception) {
            session = null
            model.message = "Android nie pozwolił uruchomić odtwarzania w tle. Sprawdź ustawienia aplikacji."
            false
        }
    }

    fun connected(value: BackgroundPlaybackService) { service = value }

    /**
     * Unlike stop, this leaves the player running so the app can continue with it in the
     * foreground.
     */
    fun returnToApp() {
        session = null
        service?.detach()
        service = null
        context.stopService(Intent(context, BackgroundPlaybackService::class.java))
    }

    fun stop(release: Boolean) {
        val active = session
        session = null
        service?.detach()
        service = null
        context.stopService(Intent(context, BackgroundPlaybackService::class.java))
        if (active != null) {
            active.player.pause()
            active.player.stop()
            PlaybackProgress.flush(active.player)
            if (release) active.model.releasePlaybackPlayer(active.player, false)
        }
    }

    fun serviceDestroyed(value: BackgroundPlaybackService) {
        // A late callback from an older service instance is ignored. After stop or returnToApp the
        // reference is already null, so this also returns early.
        if (service !== value) return
        service = null
        val active = session
        session = null
        if (active != null) {
            active.player.pause()
            active.player.stop()
            PlaybackProgress.flush(active.player)
            // The player is released here only when the model is already cleared; otherwise it
            // stays with the model.
            if (active.model.modelCleared) active.model.releasePlaybackPlayer(active.player, false)
        }
    }
}
