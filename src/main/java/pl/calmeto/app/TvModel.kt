package pl.calmeto.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.ArrayDeque
import java.util.EnumMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import okhttp3.Call

/**
 * Fields built with mutableStateOf or mutableIntStateOf are snapshot state, so composables that
 * read them recompose when they change. Plain vars, maps and sets here change without notifying
 * the UI.
 */
class TvModel(application: Application) : AndroidViewModel(application) {

    private val homeLibraryMemory = HomeLibraryMemory()
    /**
     * A coroutine Mutex is not reentrant, so code that already holds it and tries to lock it again
     * suspends forever.
     */
    private val homePreparation = Mutex()
    private val relatedTitlesMemory = RelatedTitlesMemory()
    /**
     * Lazy, so the seed is drawn on first read and then stays fixed for this model instance. A new
     * model draws a new seed.
     */
    private val discoverySeed by lazy { Random.nextLong() }
    private var shuffleEpoch by mutableIntStateOf(0)
    /**
     * EnumMap keys are limited to Section values and iterate in declaration order. Null keys are
     * rejected.
     */
    private val shuffledCatalogs = EnumMap<Section, ShuffledCatalog>(Section::class.java)
    private val relatedHistory = ArrayDeque<Entry>()
    private val settings = AppSettings(application)
    /**
     * Chosen once, on first access, from the settings at that moment: an Xtream server when
     * xtreamReady, otherwise the M3U URL. Later settings changes do not replace it for the life of
     * this model.
     */
    private val repository by lazy {
        if (settings.xtreamReady) ServerRepository.create(settings.server, settings.username, settings.password)
        else M3URepository(settings.m3uUrl)
    }

    private val vault = Vault(application)
    /**
     * Both source and section start on Live, so the first screen shows live channels before any
     * choice is made.
     */
    private var source by mutableStateOf(Section.Live)
    private var section by mutableStateOf(Section.Live)
    /**
     * Screens are named by string, starting at "home".
     */
    private var screenState by mutableStateOf("home")
    private var accountReturnScreen: String? = null
    private var changingPassword by mutableStateOf(false)
    private var passwordChangeError by mutableStateOf("")
    private var passwordChangeSuccess by mutableStateOf(false)
    private var homeEpoch by mutableIntStateOf(0)
    private var catalog by mutableStateOf<List<Entry>>(emptyList())
    /**
     * Holds at most one Deferred per Section because map keys are unique. It is a plain map and
     * not synchronized.
     */
    private val catalogLoads = mutableMapOf<Section, Deferred<List<Entry>>>()
    /**
     * Volatile makes each read and write visible across threads, but a read followed by a write,
     * such as an increment, is still two separate steps.
     */
    @Volatile
    private var backgroundLoadThread = 0
    /**
     * Callbacks are kept in insertion order; a list also allows the same callback to appear more
     * than once.
     */
    private val afterRestore = mutableListOf<() -> Unit>()
    private var catalogSyncJob: Job? = null
    private var upstreamSyncJob: Job? = null
    private var epgJob: Job? = null
    private var refreshVersion by mutableIntStateOf(0)
    private val catalogSchedule = CatalogSyncSchedule()
    private var catalogUpdate by mutableStateOf<CatalogUpdateInfo?>(null)
    private var catalogStatus by mutableStateOf<String?>(null)
    private var checkingCatalog by mutableStateOf(false)
    private var catalogCheckedThisRun = false
    private var lineupRows: List<Entry>? = null
    private var libraryProgress by mutableStateOf<LibraryProgress?>(null)
    /**
     * Together with guideCheckedDay, this records per-key check state in plain maps, which are not
     * observed by Compose.
     */
    private val guideCheckedAt = mutableMapOf<String, Long>()
    private val guideCheckedDay = mutableMapOf<String, String>()
    private var busy by mutableStateOf(false)
    private var restoringLibrary by mutableStateOf(false)
    private var restoringSavedAccount by mutableStateOf(false)
    private var livePreview by mutableStateOf<Entry?>(null)
    private var message by mutableStateOf<String?>(null)
    private var epgMessage by mutableStateOf<String?>(null)
    private var searchNeedle = ""
    private var queryState by mutableStateOf("")
    private var group by mutableStateOf<String?>(null)
    private var onlyFavourites by mutableStateOf(false)
    private var favourites by mutableStateOf(listOf<String>())
    private var watchLists by mutableStateOf(listOf<WatchList>())
    private var activeListId by mutableStateOf<Int?>(null)
    private var listDialogOpen by mutableStateOf(false)
    private var listEntry by mutableStateOf<Entry?>(null)
    private var listForChannels by mutableStateOf(false)
    private var activeChannelListId by mutableStateOf<Int?>(null)
    private var channelOrder by mutableStateOf(listOf<String>())
    private var channelOptions by mutableStateOf<Pair<Entry, List<Entry>>?>(null)
    private var channelVersionRequest by mutableStateOf(0)
    private var mediaVersionRequest by mutableStateOf(0)
    private var mediaVersionJob: Job? = null
    private var mediaVersionRun = 0
    private var subtitlePreferenceRequest by mutableStateOf(0)
    /**
     * Plain EnumMap, so changes here do not trigger recomposition.
     */
    private val allowedCatalogs = EnumMap<Section, AllowedCatalog>(Section::class.java)
    private var variantIndex: ChannelVariants? = null
    private var variantInput: List<Entry>? = null
    private var accountUsage by mutableStateOf<AccountUsage?>(null)
    private var accountWarning by mutableStateOf<String?>(null)
    private var checkingAccount by mutableStateOf(false)
    private var accountStatusError by mutableStateOf<String?>(null)
    private var accountCheckedAt by mutableStateOf(0L)
    private var accountRefreshTime = 0L
    private var accountNetworkApproval: String? = null
    private var selected by mutableStateOf<Entry?>(null)
    private var episodes by mutableStateOf<List<EpisodeInfo>>(emptyList())
    private var detailBusy by mutableStateOf(false)
    private var playing by mutableStateOf<Entry?>(null)
    private var playbackAccount by mutableStateOf<XtreamAccount?>(null)
    private var playbackEpisodes by mutableStateOf<List<EpisodeInfo>>(emptyList())
    private var playbackEpisodesLoading by mutableStateOf(false)
    private var playbackEpisodesAccount: String? = null
    private var playbackEpisodesError by mutableStateOf(false)
    /**
     * Starts true, so playback opens fullscreen unless this is changed first.
     */
    private var playerFullscreen by mutableStateOf(true)
    private var playerLocked by mutableStateOf(false)
    private var autoFullscreenRequested by mutableStateOf(false)
    /**
     * Pairs the entry with a Long that is carried alongside the warning.
     */
    private var heavyWarning by mutableStateOf<Pair<Entry, Long>?>(null)
    private val heavyApproved = HashSet<String>()
    private var monthUsage by mutableStateOf<DataUsage?>(null)
    private var dataLimitBlock by mutableStateOf<DataLimitBlock?>(null)
    private var dataLimitAcceptedMonth: String? = null
    private val dataUsageReader by lazy { DataUsageReader(application) }
    private var dataUsageJob: Job? = null
    private val descriptionApi by lazy { ContentDescriptionApi(repository, application) }
    private var descriptionStore: DescriptionStore? = null
    private var descriptionJob: Job? = null
    private var meteredRequest by mutableStateOf<MeteredPlaybackRequest?>(null)
    private var meteredEstimateBytes by mutableStateOf<Long?>(null)
    private var meteredEstimateOnly by mutableStateOf(false)
    private var checkingDataEstimate by mutableStateOf(false)
    /**
     * Kept in an AtomicReference so the current OkHttp Call can be read or replaced from any
     * thread without a lock.
     */
    private val dataEstimateCall = AtomicReference<Call>()
    private var dataEstimateJob: Job? = null
    private var dataEstimateRun = 0
    private var meteredPlaybackAllowed = false
    private var setupRequested by mutableStateOf(false)
    private val releasedPlayers = mutableSetOf<ExoPlayer>()
    private var retainedPlayer: ExoPlayer? = null
    private var retainedPlayerUrl: String? = null
    private val voiceSearchSession = VoiceSearchSession<Player>()
    private var previousChannel by mutableStateOf<Entry?>(null)
    private var zapCursor: String? = null
    private var settingsCategory: String? = null
    private var settingsReturnAction: String? = null
    private var settingsOpener = "cog"
    private var downloadsFromSettings = false
    private var choosingInterface by mutableStateOf(false)
    private var programmes by mutableStateOf<Map<String, List<Programme>>>(emptyMap())
    private var detailError by mutableStateOf(false)
    private var statsVersion by mutableIntStateOf(0)
    private var frequentFirst by mutableStateOf(false)
    private var remindersVersion by mutableIntStateOf(0)
    private var catalogFocus: Map<Section, String>? = null
    private var catalogFocusShelf: Map<Section, String?>? = null
    private var tvCategoryPage by mutableStateOf<TvCategoryPage?>(null)
    private var tvCategoryReturnToFilter = false
    private var tvCategoryFocusRequest by mutableIntStateOf(0)
    private var tvToolbarReturn: String? = null
    private var channelBannerEpoch by mutableIntStateOf(0)
    private var contentFocusEpoch by mutableIntStateOf(0)
    private var catalogEntryEpoch by mutableIntStateOf(0)
    private var channelDigits by mutableStateOf("")
    private var sourcesVersion by mutableIntStateOf(0)
    private var guideData by mutableStateOf(emptyMap<String, List<Programme>>())
    private var guideBusy by mutableStateOf(false)
    /**
     * Allows at most VISIBLE_WORK_HELP_SLOTS holders at once; further acquirers suspend until a
     * permit is released.
     */
    private val visibleGuideLimit = Semaphore(BackgroundCpu.VISIBLE_WORK_HELP_SLOTS)
    private var xmlGuide: Map<String, List<Programme>>? = null
    private var guideStates by mutableStateOf(emptyMap<String, Boolean>())
    private var xmlGuideState: String? = null
    private var xmlGuideDay: String? = null
    private var programmeSearchBusy by mutableStateOf(false)
    private var programmeSearchRun = 0
    private var programmeSearchJob: Job? = null
    private var programmeSearchProgress by mutableIntStateOf(0)
    private var programmeSearchNote by mutableStateOf<String?>(null)
    private var programmeScanDay: String? = null
    private var upstreamSnapshot by mutableStateOf<UpstreamStatus?>(null)
    private var refreshJob: Job? = null
    private var catalogJob: Job? = null
    private var connectJob: Job? = null
    private var singleConnectionJob: Job? = null
    private var detailJob: Job? = null
    private var playbackEpisodesJob: Job? = null
    private var homeNavigationJob: Job? = null
    private var problemsJob: Job? = null
    private var accountCheckJob: Job? = null
    private val playbackFailureRecheck = PlaybackFailureRecheck()
    private var pendingTarget: String? = null
    private var lastReleasedAccount: String? = null
    private var lastReleaseTime = 0L
    private var screenNavigationVersion = 0
    /**
     * Internal, so other code in the same module can read and write it directly.
     */
    internal var generation = 0
    private var modelCleared = false
    internal var libraryLoading = false
    private var homeSnapshot: Pair<String, HomeLibrary>? = null
    private var savedHomeText: String? = null
    private var lineupOrder: List<String>? = null
    private var lineupIndex: ChannelVariants? = null
    private var lineupCustom: WatchList? = null
    private var originalPlaybackOrientation: Int? = null
}
