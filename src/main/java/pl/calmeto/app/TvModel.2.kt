package pl.calmeto.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.util.ArrayDeque
import java.util.Collections
import java.util.EnumMap
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import okhttp3.Call

class TvModel(application: Application) : AndroidViewModel(application) {
    internal var generation = 0
    private val homePreparation = Mutex()
    private val relatedTitlesMemory = RelatedTitlesMemory()

    // Reuses the stored seed for up to twelve hours, then starts a new one.
    private val discoverySeed: Long by lazy {
        val now = System.currentTimeMillis()
        // The stored value has the form "seed|savedAtMillis"; anything that does not split into
        // exactly two parts counts as having no seed.
        val saved = settings.string("discovery-seed").split('|').takeIf { it.size == 2 }
        if (saved != null) {
            val seed = saved[0].toLongOrNull()?.takeIf {
                // 43_200_000 ms is 12 hours. A negative age (the clock moved back) or an
                // unreadable timestamp (treated as 0, so the age is the whole epoch) also makes
                // the seed too old.
                now - (saved[1].toLongOrNull() ?: 0L) in 0L..43_200_000L
            }
            if (seed != null) return@lazy seed
        }
        // The new seed is saved with the current time, so it is reused until that time is 12 hours
        // old.
        System.nanoTime().also { settings.put("discovery-seed", "$it|$now") }
    }
    private var shuffleEpoch by mutableIntStateOf(0)
    private val shuffledCatalogs = EnumMap<Section, ShuffledCatalog>(Section::class.java)
    private val relatedHistory = ArrayDeque<Entry>()

    /**
     * This is lazy because vault is declared below. An eager initializer would read vault before
     * it is assigned and fail.
     */
    private val repository by lazy {
        Repository(
            CatalogDiskCache(application, vault),
            DailyGuideCache(
                File(application.filesDir, "guide-v1"),
                vault::encrypt,
                vault::decrypt
            ),
            DetailDiskCache(
                File(application.filesDir, "details-v1"),
                vault::encrypt,
                vault::decrypt
            )
        )
    }
    /**
     * vault and settings must be set before repository or discoverySeed is first read. Both of
     * those are lazy, so that only holds while neither is touched above this line.
     */
    private val vault = Vault(application)
    private val settings = AppSettings(application)

    var source by mutableStateOf<Source?>(null)
        private set
    var section by mutableStateOf(Section.LIVE)
        private set
    var screenState by mutableStateOf("browse")
    private var accountReturnScreen = "home"
    private var changingPassword by mutableStateOf(false)
    private var passwordChangeError by mutableStateOf("")
    private var passwordChangeSuccess by mutableStateOf(false)
    private var homeEpoch by mutableIntStateOf(0)

    private var catalog by mutableStateOf<Map<Section, List<Entry>>>(emptyMap())
    var busy by mutableStateOf(false)
        private set
    var restoringLibrary by mutableStateOf(false)
        private set
    var restoringSavedAccount by mutableStateOf(false)
        private set
    private var livePreview by mutableStateOf(false)
    private var message by mutableStateOf("")
    private var epgMessage by mutableStateOf("")

    private var searchNeedle = ""
    var queryState by mutableStateOf("")

    var group by mutableStateOf("")

    var onlyFavourites by mutableStateOf(false)

    var favourites by mutableStateOf<Set<String>>(emptySet())
        private set
    var watchLists by mutableStateOf<List<WatchList>>(emptyList())
        private set
    var activeListId by mutableStateOf<String?>(null)
        private set
    var listDialogOpen by mutableStateOf(false)
        private set
    var listEntry by mutableStateOf<Entry?>(null)
        private set
    var listForChannels by mutableStateOf(false)
        private set
    var activeChannelListId by mutableStateOf<String?>(null)
        private set
    var channelOrder by mutableStateOf<List<String>>(emptyList())
        private set
    var channelOptions by mutableStateOf<ChannelOnlyOptions?>(null)
        private set
    var channelVersionRequest by mutableStateOf<ChannelSourceSet?>(null)
        private set
    var mediaVersionRequest by mutableStateOf<MediaSourceSet?>(null)
        private set
    var subtitlePreferenceRequest by mutableStateOf<SubtitleSourceSet?>(null)
        private set
    private val allowedCatalogs = EnumMap<Section, AllowedCatalog>(Section::class.java)
    private var variantIndex = ChannelVariants(emptyList())
    var accountUsage by mutableStateOf<Account?>(null)
        private set
    var accountWarning by mutableStateOf<AccountWarning?>(null)
        private set
    var checkingAccount by mutableStateOf(false)
        private set
    var accountStatusError by mutableStateOf("")
        private set
    var accountCheckedAt by mutableStateOf(0L)
        private set
    var selected by mutableStateOf<Entry?>(null)
    var episodes by mutableStateOf<List<Entry>>(emptyList())
    var detailBusy by mutableStateOf(false)
        private set
    var playing by mutableStateOf<Entry?>(null)
    private var playbackAccount by mutableStateOf<Source?>(null)
    private var playbackEpisodes by mutableStateOf<List<Entry>>(emptyList())
    private var playbackEpisodesLoading by mutableStateOf(false)
    private var playbackEpisodesError by mutableStateOf("")
    private var playerFullscreen by mutableStateOf(false)
    private var playerLocked by mutableStateOf(false)
    private var autoFullscreenRequested by mutableStateOf(false)

    private var heavyWarning by mutableStateOf<Entry?>(null)
    private val heavyApproved = HashSet<String>()
    private var monthUsage by mutableStateOf<DataUsage.Snapshot?>(null)
    var dataLimitBlock by mutableStateOf<String?>(null)
        private set
    private var dataLimitAcceptedMonth = ""

    private val dataUsageReader: DataUsage by lazy { DataUsage(getApplication<Application>()) }
    private val descriptionApi: ManagedApi by lazy { ManagedApi() }

    var meteredRequest by mutableStateOf<Entry?>(null)
        private set
    var meteredEstimateBytes by mutableStateOf<Long?>(null)
        private set
    var meteredEstimateOnly by mutableStateOf(false)
        private set

    var checkingDataEstimate by mutableStateOf(false)
        private set

    /**
     * This holds at most one in-flight estimate request, so it can be swapped or cancelled from
     * any thread without a lock.
     */
    internal val dataEstimateCall = AtomicReference<Call?>(null)

    private var setupRequested by mutableStateOf(false)

    // Players that have already been released.
    private val releasedPlayers =
        Collections.newSetFromMap(WeakHashMap<ExoPlayer, Boolean>())
    private val voiceSearchSession = VoiceSearchSession<Player>()

    private var previousChannel by mutableStateOf<Entry?>(null)

    private var settingsCategory = ""
    private var settingsReturnAction = ""
    private var settingsOpener = ""
    private var choosingInterface by mutableStateOf(false)

    private var programmes by mutableStateOf<List<Programme>>(emptyList())
    private var detailError by mutableStateOf("")

    private var statsVersion by mutableIntStateOf(0)

    private var frequentFirst by mutableStateOf(false)
    private var remindersVersion by mutableIntStateOf(0)

    private var catalogFocus: Map<Section, String> = emptyMap()
    private var catalogFocusShelf: Map<Section, String> = emptyMap()

    private var tvCategoryPage by mutableStateOf<TvCategoryPage?>(null)
    private var tvCategoryFocusRequest by mutableIntStateOf(0)

    private var channelBannerEpoch by mutableIntStateOf(0)
    private var contentFocusEpoch by mutableIntStateOf(0)
    private var catalogEntryEpoch by mutableIntStateOf(0)
    private var channelDigits by mutableStateOf("")
    private var sourcesVersion by mutableIntStateOf(0)

    private var guideData by mutableStateOf<Map<String, List<Programme>>>(emptyMap())
    private var guideBusy by mutableStateOf(false)
    private var guideStates by mutableStateOf<Map<String, String>>(emptyMap())
    private var programmeSearchBusy by mutableStateOf(false)
    private var programmeSearchProgress by mutableIntStateOf(0)
    private var programmeSearchNote by mutableStateOf("")
    private var programmeScanDay = ""
    internal var xmlGuide: Map<String, List<Programme>> = emptyMap()
    internal var xmlGuideState = "missing"
    internal var xmlGuideDay = ""
    private var upstreamSnapshot by mutableStateOf<UpstreamSnapshot?>(null)
    /**
     * This keeps one pending load per section, so callers asking for the same section can share it
     * instead of starting another.
     */
    private val catalogLoads: MutableMap<Section, Deferred<List<Entry>>> = LinkedHashMap()

    init {
        // This is a single shared callback, so each new model replaces whatever the previous one
        // set.
        PlaybackProblems.recorded = {
            sendPlaybackProblemsSoon()
        }
        // Refreshes data usage and descriptions; polls faster while something plays
        // on a cellular connection with a data limit set.
        viewModelScope.launch {
            // The loop stops when viewModelScope is cancelled as the model is cleared.
            while (isActive) {
                refreshDataUsage()
                syncDescriptions()
                // The short interval applies only when all three hold: something is playing, a
                // positive mobile data limit is set, and the connection is cellular.
                val pause = if (playing != null && MobileDataLimit.bytes(settings) > 0L &&
                    NetworkDataPolicy.isCellular(getApplication<Application>())) {
                    // This polls every 30 seconds, so usage gets close to the limit while
                    // streaming on cellular.
                    30_000L
                } else {
                    // Otherwise it polls every 3 minutes.
                    180_000L
                }
                delay(pause)
            }
        }
        // This is set before the coroutine starts, so the restore state is already visible while
        // storage is read.
        restoringLibrary = true
        // Restores the saved account if it is one this app owns, unless a connection already started.
        viewModelScope.launch {
            // Reading the saved source touches storage, so it runs off the main thread.
            val stored = withContext(Dispatchers.IO) { savedSource(this@TvModel) }
            val account = stored?.takeIf { FrogAccess.owns(it) }
            // generation is checked after the read returns. A connection started during the read
            // takes precedence over the stored account.
            if (account != null && generation == 0) {
                restoringSavedAccount = true
                connect(account, auto = true)
            } else if (generation == 0) {
                restored()
            }
        }
    }
}
