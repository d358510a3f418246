package pl.calmeto.app

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.media3.common.Player

import java.util.WeakHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Owns watched time and video position for one playback.  State is keyed by [Player], so attaching
 * again to the same player replaces the previous counter.
 */
class PlaybackProgress private constructor(
    private var model: TvModel,
    private val player: Player,
    private val source: Source,
    private val entry: Entry,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * With no resume position saved, a fresh cycle starts at 0 using the stored duration;
     * otherwise the saved cycle continues.
     */
    private var cycle: WatchCycle = model.vault.cycle(source, entry).let { saved ->
        if (model.resume(entry) != 0L) saved else saved.begin(0L, model.vault.duration(source, entry))
    }
    /**
     * -1 means no baseline: the next sample only sets a start point, so a seek, pause or end is
     * never recorded as a watched span.
     */
    private var previous = -1L
    private var playedMs = 0L
    private var tick = SystemClock.elapsedRealtime()
    private var wasPlaying = player.isPlaying
    private var duration = 0L
    private var closed = false
    private val context = model.getApplication<Application>()
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private val network = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            if (closed) return
            val notMetered = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            // Any network that lacks NOT_METERED or runs over cellular counts as metered.
            val metered = !notMetered || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            if (model.requiresMeteredConsent(entry, metered)) {
                if (model.mobilePlaybackPolicy() == "wifiOnly") {
                    model.stop()
                    model.setMessage("Oglądanie wstrzymane: wybrano Tylko Wi-Fi.")
                } else {
                    model.requestMeteredPlayback(entry, source)
                }
            }
        }
    }
    /**
     * Registration can throw; false here makes close() skip the unregister call.
     */
    private val networkRegistered = runCatching {
        connectivity.registerDefaultNetworkCallback(network, Handler(Looper.getMainLooper()))
        true
    }.getOrDefault(false)

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            if (state == Player.STATE_READY) updateDuration()
            if (state == Player.STATE_ENDED && entry.section != Section.LIVE) {
                sample(); save()
                model.finishPlayback(source, entry)
                previous = -1L
            }
        }
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            sample()
            if (isPlaying && model.settings.bool("history")) {
                model.vault.saveSession(LastSession(source.sourceKey, entry))
            }
            if (!isPlaying) { save(); previous = -1L }
        }
        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            // The jump itself is never recorded; for non-live entries a new cycle begins at the
            // landing position.
            previous = -1L
            if (entry.section != Section.LIVE) {
                cycle = cycle.begin(newPosition.positionMs, player.duration); save()
            }
        }
    }

    init {
        player.addListener(listener)
        scope.launch {
            while (isActive) {
                delay(1_000)
                updateDuration()
                sample()
                // Saves once 5 s have built up; save() keeps the sub-second rest, e.g. 5_700 ms
                // records 5 s and keeps 700 ms.
                if (playedMs >= 5_000) save()
            }
        }
    }

    private fun updateDuration() {
        val next = player.duration.coerceAtLeast(0L)
        // Ignores unknown (zero or negative) durations and repeats, so each new duration is stored
        // once.
        if (next <= 0L || duration == next) return
        duration = next
        if (entry.section != Section.LIVE &&
            (model.settings.bool("resume") || model.settings.bool("history"))
        ) {
            model.vault.saveDuration(source, entry, next)
        }
    }

    private fun sample() {
        val currentTime = SystemClock.elapsedRealtime()
        // Caps each step at 5 s, so a stalled main loop or a sleeping device adds at most 5 s per
        // sample.
        if (wasPlaying) playedMs += (currentTime - tick).coerceIn(0L, 5_000L)
        tick = currentTime
        wasPlaying = player.isPlaying

        val current = player.currentPosition.coerceAtLeast(0L)
        if (previous >= 0L && entry.section != Section.LIVE) {
            cycle = cycle.record(previous, current, duration)
        }
        // A span is recorded only between two samples taken while playing.
        previous = if (player.isPlaying) current else -1L
    }

    private fun save() {
        val whole = playedMs / 1_000L
        if (whole > 0L) {
            if (model.settings.bool("history")) model.vault.recordWatch(source, entry, whole)
            if (entry.section != Section.LIVE && duration <= 0L && model.settings.bool("resume")) {
                // With no known duration, played time builds up in milliseconds as resumePlayed.
                model.vault.saveResumePlayed(source, entry, model.vault.resumePlayed(source, entry) + whole * 1_000L)
            }
            playedMs -= whole * 1_000L
        }
        if (entry.section != Section.LIVE) {
            model.saveCycle(source, entry, cycle)
            if (model.settings.bool("resume")) {
                // An ended video saves position 0, so the next open starts from the beginning.
                model.vault.savePosition(source, entry, if (player.playbackState == Player.STATE_ENDED) 0L else player.currentPosition)
            }
        }
    }

    private fun close() {
        // Runs once; the closed flag also makes late network callbacks do nothing.
        if (closed) return
        closed = true
        // Final sample and save run while the player still reports this entry's position.
        sample(); save()
        player.removeListener(listener)
        if (networkRegistered) runCatching { connectivity.unregisterNetworkCallback(network) }
        scope.cancel()
    }

    companion object {
        private val owners = WeakHashMap<Player, PlaybackProgress>()

        fun attach(model: TvModel, player: Player, source: Source, entry: Entry) {
            // The old tracker is closed and saved before the new one is built, so its last
            // progress goes to its own entry.
            owners.remove(player)?.close()
            owners[player] = PlaybackProgress(model, player, source, entry)
        }

        fun rebind(player: Player, model: TvModel) {
            // Swaps only the model; counters and the cycle are kept.
            owners[player]?.apply { this.model = model }
        }

        fun flush(player: Player) {
            owners[player]?.save()
        }

        fun restart(player: Player) {
            owners[player]?.apply {
                // Clears completion and watched ranges so the entry can complete again; the baseline
                // is dropped first.
                cycle = cycle.copy(counted = false, ranges = emptyList())
                previous = -1L
                save()
            }
        }

        fun release(player: Player) {
            owners.remove(player)?.close()
        }
    }
}
