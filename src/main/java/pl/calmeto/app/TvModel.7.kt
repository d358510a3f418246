package pl.calmeto.app

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TvModel(application: Application) : AndroidViewModel(application) {
    val settings = AppSettings(application)
    private var descriptionStore: DescriptionStore? = null
    private var descriptionJob: Job? = null
    private var dataUsageJob: Job? = null
    private val dataUsageReader: DataUsage by lazy { DataUsage(application) }
    private val descriptionApi: ManagedApi by lazy { managedApi(settings, 1) }
    var playerLocked by mutableStateOf(false)
    var autoFullscreenRequested by mutableStateOf(false)
    var meteredRequest by mutableStateOf<Pair<Entry, Source>?>(null)
        private set
    var meteredEstimateBytes by mutableStateOf<Long?>(null)
        private set
    var meteredEstimateOnly by mutableStateOf(false)
        private set
    var checkingDataEstimate by mutableStateOf(false)
        private set
    var setupRequested by mutableStateOf(false)
    var heavyWarning by mutableStateOf<HeavyVersionWarning?>(null)
        private set
    private val heavyApproved = HashSet<String>()

    fun confirmHeavyVersion() {
        val warning = heavyWarning ?: return
        heavyWarning = null
        // Adds this entry's key to the approved set; nothing here removes it.
        heavyApproved += warning.entry.favouriteKey
        play(warning.entry, warning.account, warning.allowMetered, livePreview = false)
    }

    fun chooseLighterVersion() {
        val warning = heavyWarning ?: return
        // Without a lighter version the warning stays shown.
        val lighter = warning.lighter ?: return
        heavyWarning = null
        play(lighter, warning.account, warning.allowMetered, livePreview = false)
    }

    fun cancelHeavyVersion() {
        heavyWarning = null
    }
    var monthUsage by mutableStateOf<MonthUsage?>(null)
        private set
    var dataLimitBlock by mutableStateOf<DataLimitBlock?>(null)
        private set
    private var dataLimitAcceptedMonth: String? = null
    private var meteredPlaybackAllowed = false
    internal var modelCleared = false
        private set
    private var originalPlaybackOrientationValue: Int? = null
    private var playbackEpisodesAccount: String? = null
    private var retainedPlayer: ExoPlayer? = null
    private var retainedPlayerUrl: String? = null
    private var lastReleasedAccount: String? = null
    private var lastReleaseTime = 0L
    private val releasedPlayers: MutableSet<ExoPlayer> = mutableSetOf()

    fun getMeteredPlaybackAllowed(): Boolean {
        return meteredPlaybackAllowed
    }

    private fun monthKey(): String = YearMonth.now().toString()

    private fun overDataLimit(): Boolean {
        val limit = MobileDataLimit.bytes(settings)
        // A limit of zero or less turns the check off. Once continued, the block is skipped for
        // the rest of the YearMonth key, and only on cellular.
        return limit > 0 &&
            dataLimitAcceptedMonth != monthKey() &&
            NetworkDataPolicy.isCellular(getApplication()) &&
            MobileDataLimit.reached(monthUsage?.mobile ?: 0, limit)
    }

    // Magazyn opisów należy do konta; przy zmianie konta stary jest zamykany.
    private fun descriptions(): DescriptionStore? {
        val account = source?.takeIf { FrogAccess.owns(it) } ?: return null
        // The open store is reused only when its database name matches the current account;
        // otherwise it is closed and replaced.
        descriptionStore
            ?.takeIf { it.databaseName == "descriptions-" + stableId(account.sourceKey) + ".db" }
            ?.let { return it }
        descriptionStore?.close()
        return DescriptionStore(getApplication(), account).also { descriptionStore = it }
    }

    fun syncDescriptions() {
        if (descriptionJob?.isActive == true || restoringLibrary) return
        // Descriptions sync only on unmetered networks and never twice at once.
        if (NetworkDataPolicy.isMetered(getApplication())) return
        val store = descriptions() ?: return
        val account = source ?: return
        descriptionJob = viewModelScope.launch(Dispatchers.IO) {
            store.sync(account, descriptionApi)
        }
    }

    fun refreshDataUsage() {
        if (dataUsageJob?.isActive == true) return
        dataUsageJob = viewModelScope.launch {
            // A null refresh result keeps the previous usage instead of clearing it.
            monthUsage = withContext(Dispatchers.IO) { dataUsageReader.refreshMonthUsage() } ?: monthUsage
            // Blocks only while something plays and no block is already shown.
            if (playing != null && dataLimitBlock == null && overDataLimit()) {
                retainedPlayer?.pause()
                dataLimitBlock = DataLimitBlock(
                    null,
                    false,
                    monthUsage?.mobile ?: 0,
                    MobileDataLimit.bytes(settings)
                )
            }
        }
    }

    fun continueOverDataLimit() {
        val block = dataLimitBlock ?: return
        dataLimitBlock = null
        dataLimitAcceptedMonth = monthKey()
        // A null request means the block was raised during playback, so the retained player
        // resumes; otherwise the stored request is played.
        block.request?.let { play(it.first, it.second, block.allowMetered, livePreview = false) }
            ?: retainedPlayer?.play()
    }

    fun cancelOverDataLimit() {
        val block = dataLimitBlock ?: return
        dataLimitBlock = null
        // Cancelling a block raised during playback stops it; cancelling a pending request only
        // drops that request.
        if (block.request == null) stop()
    }

    var originalPlaybackOrientation: Int?
        get() = originalPlaybackOrientationValue
        set(value) { originalPlaybackOrientationValue = value }
    internal val playbackPlayerKey: String? get() = retainedPlayerUrl

    /** Nadpisuje mutable-state Compose — to sama ekranowa kopia playing, lista i konto. */
    internal fun adoptBackgroundPlayback() {
        val bridge = getApplication<Application>().jankesApplication.backgroundPlayback
        val session = bridge.session ?: return
        // A session started by this model has nothing to adopt.
        if (session.model === this) return
        val sourceId = source?.sourceKey
        // A session for another account is stopped, and this model keeps its own state.
        if (sourceId != session.account.sourceKey) {
            bridge.stop(true)
            return
        }
        // Releases this model's own player unless it is the session's player.
        retainedPlayer?.takeIf { it !== session.player }?.let { releasePlaybackPlayer(it, false) }
        retainedPlayer = session.player
        retainedPlayerUrl = session.key
        playing = session.entry
        playbackAccount = session.account
        livePreview = false
        meteredPlaybackAllowed = session.model.meteredPlaybackAllowed
        playbackEpisodes = session.model.playbackEpisodes
        playbackEpisodesAccount = session.model.playbackEpisodesAccount
        PlaybackProgress.rebind(session.player, this)
    }
    val voiceSearchSession = VoiceSearchSession<Player>(CoroutineScope(viewModelScope.coroutineContext))

    val playerInstance: Player? get() = retainedPlayer

    private fun voicePlaybackKey(): String? =
        playing?.let { "${playbackAccount?.sourceKey.orEmpty()}|${it.favouriteKey}" }

    fun beginVoiceSearch(): Boolean {
        val target = playerInstance
        val started = voiceSearchSession.begin(
            target,
            voicePlaybackKey(),
            target?.playWhenReady == true
        )
        // Pauses only when a search session actually started.
        if (started) target?.pause()
        return started
    }

    fun finishVoiceSearch(query: String): String {
        return voiceSearchSession.finish(
            query,
            playerInstance,
            voicePlaybackKey(),
            ::resumePlayback
        )
    }

    fun playbackPlayer(url: String, create: () -> ExoPlayer): ExoPlayer {
        val current = retainedPlayer
        // Reuses the current player only when it was made for the same key; any other key releases
        // it and builds a new one.
        if (current != null && retainedPlayerUrl == url) return current
        val backgroundPlayback = getApplication<Application>().jankesApplication.backgroundPlayback
        val backgroundSession = backgroundPlayback.session
        val resumeBackgroundPlayer = backgroundSession?.model === this
        // If the background session belongs to this model, it is stopped before the old player is
        // released, then restarted below around the new player.
        if (resumeBackgroundPlayer) backgroundPlayback.stop(false)
        retainedPlayer?.let { releasePlaybackPlayer(it, false) }
        return create().also {
            retainedPlayer = it
            retainedPlayerUrl = url
            if (resumeBackgroundPlayer) backgroundPlayback.start(this)
        }
    }

    fun releasePlaybackPlayer(player: ExoPlayer, keepForRotation: Boolean) {
        val backgroundService = getApplication<Application>().jankesApplication
        // A player held by background playback is never released here; the session keeps it.
        if (backgroundService.backgroundPlayback.owns(player)) return
        if (keepForRotation && retainedPlayer === player) return
        if (retainedPlayer === player) {
            // Records the part of the key before the first '|' and when the release happened.
            lastReleasedAccount = retainedPlayerUrl?.substringBefore('|')
            lastReleaseTime = SystemClock.elapsedRealtime()
            retainedPlayer = null
            retainedPlayerUrl = null
        }
        // The set makes release happen at most once per player, so repeated calls for the same
        // instance do nothing.
        if (releasedPlayers.add(player)) {
            backgroundService.deviceReports.update("player-${System.identityHashCode(player)}", null)
            PlaybackProgress.release(player)
            player.release()
        }
    }

    override fun onCleared() {
        modelCleared = true
        PlaybackProblems.recorded = null
        cancelDataEstimate()
        retainedPlayer?.let { releasePlaybackPlayer(it, false) }
        retainedPlayer = null
        super.onCleared()
    }
    // Ostatni kanał poprzedzający bieżący.
    var previousChannel by mutableStateOf<Entry?>(null)
        private set
    var settingsCategory = ""
    var settingsReturnAction = ""
    // Akcja, z którą otwarto ekran z poziomu ustawień; backToSettings wraca do niej.
    var settingsOpener = ""

    var downloadsFromSettings = false

    fun openSettings() {
        settingsCategory = ""
        settingsReturnAction = ""
        settingsOpener = ""
        screen = "settings"
        contentFocusEpoch++
    }

    /** Otwiera ekran z poziomu ustawień i zapamiętuje akcję, do której potem wrócić. */
    fun openFromSettings(action: String, open: () -> Unit) {
        open()
        // Set after open() so it overrides any value open() left behind.
        settingsOpener = action
        contentFocusEpoch++
    }

    /** Wraca do ustawień, jeśli bieżący ekran otwarto z nich. */
    fun backToSettings(): Boolean {
        // A blank opener returns false and leaves state untouched.
        val action = settingsOpener.ifBlank { return false }
        settingsOpener = ""
        settingsReturnAction = action
        screen = "settings"
        contentFocusEpoch++
        return true
    }

    var choosingInterface by mutableStateOf(false)
}
