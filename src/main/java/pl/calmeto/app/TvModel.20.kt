package pl.calmeto.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TvModel(app: Application) : AndroidViewModel(app) {
    private val vault = Vault(app)
    private val settings = AppSettings(app)

    private var epgJob: Job? = null
    private var accountCheckJob: Job? = null
    private var meteredPlaybackAllowed = false
    // Zadanie wczytujące listę odcinków odtwarzanej serii.
    private var playbackEpisodesJob: Job? = null
    // Konto, dla którego zbudowano bieżącą listę odcinków.
    private var playbackEpisodesAccount: String? = null
    private var singleConnectionJob: Job? = null
    private var retainedPlayer: ExoPlayer? = null
    // Klucz logicznego kanału, od którego liczy się przełączanie kanałów.
    private var zapCursor: String? = null
    private val relatedHistory = ArrayDeque<Entry>()

    private fun preparePlaybackEpisodes(source: Source?, episode: Entry) {
        if (
            source != null &&
            episode.section == Section.SERIES &&
            !episode.parentId.isNullOrBlank()
        ) {
            // Skips reloading when the list already belongs to this account and contains the
            // episode, so moving along the same series reuses it.
            if (
                playbackEpisodesAccount == source.sourceKey &&
                EpisodePlaybackQueue.resolve(episode, playbackEpisodes).known
            ) return

            playbackEpisodesJob?.cancel()
            playbackEpisodes = emptyList()
            playbackEpisodesAccount = source.sourceKey
            playbackEpisodesError = ""
            // Looks the series up across all media options of the catalogue; if it is absent, a
            // copy of the episode carrying the series id is used instead.
            val seriesRoot = catalog[Section.SERIES].orEmpty().asSequence()
                .flatMap { mediaOptions(it).asSequence() }
                .firstOrNull { it.id == episode.parentId }
                ?: episode.copy(
                    id = episode.parentId,
                    parentId = ""
                )
            // The in-memory list is reused only when it contains this episode; it may belong to
            // another series.
            val memoryEpisodes = episodes.takeIf { candidate ->
                EpisodePlaybackQueue.resolve(episode, candidate).known
            }
            val immediateEpisodes = memoryEpisodes
                ?: repository.cachedDetails(source, seriesRoot)?.second

            if (
                immediateEpisodes != null &&
                EpisodePlaybackQueue.resolve(episode, immediateEpisodes).known
            ) {
                playbackEpisodes = immediateEpisodes
                playbackEpisodesLoading = false
                return
            }

            // Wczytuje odcinki w tle; wynik jest przyjmowany tylko, gdy nadal
            // gra ta sama seria z tego samego konta.
            playbackEpisodesLoading = true
            val requestedSource = source
            val requestedEpisode = episode
            playbackEpisodesJob = viewModelScope.launch {
                try {
                    val loaded = withContext(Dispatchers.IO) {
                        repository.loadEpisodeRows(requestedSource, seriesRoot)
                    }
                    if (isCurrentPlayback(requestedSource, requestedEpisode)) {
                        playbackEpisodes = loaded
                        if (!EpisodePlaybackQueue.resolve(requestedEpisode, loaded).known) {
                            playbackEpisodesError = "Brak tego odcinka na zapisanej liście."
                        }
                    }
                } catch (exception: CancellationException) {
                    // Cancellation is rethrown so that the generic handler below never reports a
                    // cancelled load as a failure.
                    throw exception
                } catch (_: Exception) {
                    if (isCurrentPlayback(requestedSource, requestedEpisode)) {
                        playbackEpisodesError = "Nie udało się wczytać kolejnych odcinków."
                    }
                } finally {
                    // A load that is no longer current leaves the loading flag to whichever load
                    // replaced it.
                    if (isCurrentPlayback(requestedSource, requestedEpisode)) {
                        playbackEpisodesLoading = false
                    }
                }
            }
        } else {
            playbackEpisodesJob?.cancel()
            playbackEpisodes = emptyList()
            playbackEpisodesAccount = null
            playbackEpisodesLoading = false
            playbackEpisodesError = ""
        }
    }

    /**
     * Compares the series (parentId), not the episode, so a result still applies after moving to
     * another episode of the same series.
     */
    private fun isCurrentPlayback(source: Source, episode: Entry): Boolean =
        playbackAccount?.sourceKey == source.sourceKey &&
            playing?.parentId == episode.parentId

    fun retryPlaybackEpisodes() {
        playing?.let { preparePlaybackEpisodes(playbackAccount, it) }
    }

    fun playFollowingEpisode(currentEpisode: Entry, followingEpisode: Entry) {
        if (playing?.favouriteKey != currentEpisode.favouriteKey) return
        val source = playbackAccount ?: return
        // Only the follower computed from the current list is accepted, which rejects stale or
        // out-of-order calls.
        val following = EpisodePlaybackQueue.resolve(currentEpisode, playbackEpisodes).following
        if (following?.favouriteKey != followingEpisode.favouriteKey) return
        finishPlayback(source, currentEpisode)
        play(followingEpisode, source, quiet = false)
    }

    fun switchEpisode(currentEpisode: Entry, target: Entry) {
        if (playing?.favouriteKey != currentEpisode.favouriteKey) return
        val queue = EpisodePlaybackQueue.resolve(currentEpisode, playbackEpisodes)
        // Only the direct previous or following episode of a resolved list can be targeted.
        if (!queue.known || target.favouriteKey !in listOfNotNull(queue.previous?.favouriteKey, queue.following?.favouriteKey)) return
        val source = playbackAccount ?: return
        // Progress of the current episode is stored before the player is reused for the target.
        retainedPlayer?.let { PlaybackProgress.flush(it) }
        play(target, source, restart = false, quiet = false, keepZap = true)
    }

    fun previewChannel(channel: Entry) {
        livePreview = true
        play(preferredChannel(channel), quiet = false)
    }

    fun returnToPlaybackCatalogue(episode: Entry) {
        stop()
        relatedHistory.clear()
        closeDetail()
        tab(episode.section)
    }

    fun returnToEpisodeList(episode: Entry) {
        // Looked up before returning, and reopened afterwards because the return closes any open
        // detail.
        val series = catalog[Section.SERIES].orEmpty().firstOrNull { it.id == episode.parentId }
        returnToPlaybackCatalogue(episode)
        series?.let { detail(it) }
    }

    fun stop() {
        // Zatrzymanie nie może zostawić odtwarzania w tle.
        getJankesApplication(getApplication<Application>()).backgroundPlayback.stop(false)
        singleConnectionJob?.cancel()
        singleConnectionJob = null
        playbackEpisodesJob?.cancel()
        playbackEpisodes = emptyList()
        playbackEpisodesAccount = null
        playbackEpisodesLoading = false
        playbackEpisodesError = ""
        livePreview = false
        cancelSubtitlePreference()
        cancelDataEstimate()
        closeMediaVersions()
        // The position is read before the player is stopped and before playing is cleared below;
        // live channels are never saved.
        retainedPlayer?.let { player ->
            val entry = playing
            val source = playbackAccount
            if (
                entry != null &&
                source != null &&
                entry.section != Section.LIVE &&
                settings.bool("resume")
            ) vault.savePosition(source, entry, player.currentPosition)
            player.pause()
            player.stop()
        }
        statsVersion++
        channelVersionRequest = null
        accountCheckJob?.cancel()
        checkingAccount = false
        accountWarning = null
        meteredRequest = null
        meteredPlaybackAllowed = false
        playing = null
        zapCursor = null
        playerLocked = false
        playerFullscreen = false
        autoFullscreenRequested = false
        epgJob?.cancel(); programmes = emptyList()
    }

    fun zapRing(key: String?): List<Entry> {
        val channels = channels()

        val current = channels.firstOrNull { it.favouriteKey == key }
        val usesManualList = watchLists.any { it.id == activeChannelListId && it.channels }

        // Without a manual list, zapping stays inside the current category when it holds more than
        // one channel; otherwise the whole list is used.
        if (!usesManualList && current != null) {
            val sameCategory = channels.filter { it.category == current.category }
            if (sameCategory.size > 1) return sameCategory
        }

        return channels
    }

    fun change(delta: Int) {
        // Bez własnego kursora start liczy się od kanonicznego klucza
        // odtwarzanego kanału.
        val current = zapCursor ?: playing?.let { variants().canonicalKey(it.favouriteKey) }
        val ring = zapRing(current)
        if (ring.isEmpty()) return
        val currentIndex = ring.indexOfFirst { it.favouriteKey == current }
        // With an unknown start, forward goes to the first channel and backward to the last.
        val next = if (currentIndex < 0) {
            if (delta > 0) 0 else ring.lastIndex
        } else Math.floorMod(currentIndex + delta, ring.size)
        val target = ring[next]
        // The cursor keeps the logical key, so repeated zapping continues from it even when a
        // different variant is played.
        zapCursor = target.favouriteKey
        play(preferredChannel(target))
        channelBannerEpoch++
    }

    fun watchChannel(channel: Entry) {
        val logical = channels().firstOrNull {
            it.favouriteKey == channelCanonicalKey(channel)
        } ?: return
        // Already watching this logical channel live, so playback is not restarted.
        if (playing?.section == Section.LIVE && channelCanonicalKey(playing!!) == logical.favouriteKey) return
        play(preferredChannel(logical))
        channelBannerEpoch++
    }

    fun channelNumber(number: Int) {
        channels().firstOrNull { it.number == number }?.let {
            play(preferredChannel(it))
            channelBannerEpoch++
        }
    }

}
