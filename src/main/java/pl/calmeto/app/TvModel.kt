/*
 * Holds the Compose-observed state of a client for live channels, movies and series, and
 * coordinates everything that changes it: connecting an account, loading catalog sections, channel
 * and title variants, favourites and watch lists, detail pages, the programme guide and playback.
 * Nearly all work runs in viewModelScope coroutines that capture `generation` (and sometimes a run
 * or navigation counter) before suspending and drop their result when the counter has moved, so a
 * reconnect, disconnect or password change silently invalidates older loads. Playback always
 * enters through play, which may redirect to a version chooser or subtitle question, then through
 * startPlayback's chain of gates (data limit, metered consent, data estimate, heavy version,
 * account in use) before committing `playing`. The init block restores a saved account through
 * connect, and connect's completion releases actions queued with whenRestored and starts
 * background syncs.
 */
package pl.calmeto.app

import android.app.Application
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.ArrayDeque
import java.util.EnumMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlin.collections.asSequence
import kotlin.coroutines.coroutineContext
import kotlin.sequences.asIterable
import kotlin.sequences.flatten
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.Call

/**
 * Settings key prefix joined with an account's sourceKey; the value is the wall-clock millisecond
 * time of the last confirmed catalog sync, written by markCatalogSynced and read back by
 * catalogSyncedAt.
 */
private const val syncedAtPrefix: String = "catalog-synced-"

class TvModel(application: Application) : AndroidViewModel(application) {
    /**
     * Serialises prepareHomeLibrary, so a second caller waits and then usually finds the first
     * caller's result in homeLibraryMemory instead of building the same library again.
     */
    private val homePreparation = Mutex()
    internal val relatedTitlesMemory = RelatedTitlesMemory()
    /**
     * Per-section cache of the last shuffled ordering, reused by sortCatalog only while both the
     * input list instance and the seed are unchanged.
     */
    private val shuffledCatalogs = EnumMap<Section, ShuffledCatalog>(Section::class.java)
    /**
     * Details left through openRelated, newest last; openRelated keeps at most eight, and
     * closeDetail pops them one at a time before really closing.
     */
    private val relatedHistory = ArrayDeque<Entry>()

    internal val vault = Vault(application)
    private var screenState by mutableStateOf("home")
    /**
     * In-flight section loads, so that concurrent sectionEntries calls for one section await a
     * single Deferred instead of starting parallel downloads.
     */
    private val catalogLoads = mutableMapOf<Section, Deferred<List<Entry>>>()
    /**
     * Thread id of a background catalog loader, or 0 when none; written from a worker thread and
     * read on the main thread, hence the volatile marker.
     */
    @Volatile
    internal var backgroundLoadThread = 0
    /**
     * Actions queued by whenRestored while a saved library is being restored; restored() runs and
     * empties them.
     */
    private val afterRestore = mutableListOf<() -> Unit>()
    private var catalogSyncJob: Job? = null
    private var upstreamSyncJob: Job? = null
    private var epgJob: Job? = null
    private val catalogSchedule = CatalogSyncSchedule()
    /**
     * False until the first automatic catalog check of this model instance, which therefore
     * ignores catalogSchedule.
     */
    private var catalogCheckedThisRun = false
    /**
     * Elapsed-realtime timestamp of the last guide result or failure per channel id;
     * ensureChannelGuide uses it to hold back retries after an error.
     */
    private val guideCheckedAt = mutableMapOf<String, Long>()
    /**
     * guideDay value recorded with each stored guide; guideFresh treats a channel as fresh only
     * while this still matches today's guideDay.
     */
    private val guideCheckedDay = mutableMapOf<String, String>()
    /**
     * Case-folded copy of the query, kept in step by the query setter so matchesQuery does not
     * fold on every call.
     */
    private var searchNeedle = ""
    private var queryState by mutableStateOf("")
    private var mediaVersionJob: Job? = null
    /**
     * Incremented by closeMediaVersions; a running episode-version job compares its captured value
     * and discards its result once this has moved on.
     */
    private var mediaVersionRun = 0
    /**
     * Per-section cache for mediaCatalog, keyed by the input list instance and the
     * subtitle-edition setting.
     */
    private val allowedCatalogs = EnumMap<Section, AllowedCatalog>(Section::class.java)
    /**
     * ChannelVariants index built from the LIVE list in variantInput; variants() rebuilds it only
     * when a different list instance arrives.
     */
    private var variantIndex: ChannelVariants? = null
    private var variantInput: List<Entry>? = null
    /**
     * Elapsed-realtime time of the last manual account-usage refresh, used to throttle
     * refreshAccountUsage to one request per ten seconds.
     */
    private var accountRefreshTime = 0L
    /**
     * accountNetworkKey value the user accepted in the account-in-use warning; a different network
     * handle makes the approval no longer match, so the check runs again.
     */
    private var accountNetworkApproval: String? = null
    /**
     * favouriteKeys whose heavy-version warning was confirmed; held in memory only, so a new model
     * instance asks again.
     */
    private val heavyApproved = HashSet<String>()
    /**
     * YearMonth text of the month in which the user chose to continue past the mobile data limit;
     * a new month no longer matches, so the block returns automatically.
     */
    private var dataLimitAcceptedMonth: String? = null
    private var dataUsageJob: Job? = null
    private var descriptionStore: DescriptionStore? = null
    private var descriptionJob: Job? = null
    private var dataEstimateJob: Job? = null
    /**
     * Incremented by cancelDataEstimate; an estimate job compares its captured value before
     * touching any state.
     */
    internal var dataEstimateRun = 0
    /**
     * Set when the user consented to metered playback; cleared by stop and by play when a fresh
     * playback starts without consent.
     */
    private var meteredPlaybackAllowed = false
    /**
     * Every player already released, so releasePlaybackPlayer releases each instance at most once
     * even when called again from several places.
     */
    private val releasedPlayers = mutableSetOf<ExoPlayer>()
    private var retainedPlayer: ExoPlayer? = null
    /**
     * Key of retainedPlayer passed to playbackPlayer; releasePlaybackPlayer reads the part before
     * the first '|' as the account of the released player.
     */
    private var retainedPlayerUrl: String? = null
    private val voiceSearchSession = VoiceSearchSession<Player?>()
    /**
     * Incremented by cancelProgrammeSearch; the scan job's finish() only clears the busy flag when
     * its captured run is still current.
     */
    private var programmeSearchRun = 0
    private var programmeSearchJob: Job? = null
    /**
     * guideDay of the last scan in which every channel loaded without errors; scanProgrammeGuide
     * skips a non-forced scan while it equals today's guideDay.
     */
    private var programmeScanDay: String? = null
    private var refreshJob: Job? = null
    private var catalogJob: Job? = null
    private var connectJob: Job? = null
    private var singleConnectionJob: Job? = null
    private var detailJob: Job? = null
    private var homeNavigationJob: Job? = null
    private var problemsJob: Job? = null
    private var accountCheckJob: Job? = null
    /**
     * Rechecks a failed stream through the repository and stamps the recovery in preferences;
     * onPlaybackSourceFailure only triggers a catalog check when this confirms the failure.
     */
    private val playbackFailureRecheck = PlaybackFailureRecheck(PlaybackCatalogRecovery(PrefsRecoveryStamps(application)), { account, entry -> repository.recheckAfterPlaybackFailure(account, entry) })
    /**
     * Target opened after the next connect finishes, kept when requestTarget arrives before any
     * account is connected.
     */
    private var pendingTarget: String? = null
    /**
     * Account key and time of the last released player; startPlayback skips the account-in-use
     * check for the same account within eight seconds of a release, since that connection may
     * still be counted.
     */
    private var lastReleasedAccount: String? = null
    private var lastReleaseTime = 0L
    /**
     * Bumped by every assignment to screen; asynchronous navigation captures it and only switches
     * to Home when no other navigation happened in between.
     */
    private var screenNavigationVersion = 0
    /**
     * Bumped on connect, disconnect and a completed password change; coroutines compare their
     * captured value with it to discard results belonging to a previous account or catalog.
     */
    internal var generation = 0
    internal var libraryLoading = false
    internal var savedHomeText: String? = null
    /**
     * lineupOrder, lineupIndex and lineupCustom are the inputs from which lineupRows was built;
     * channels() returns the cached rows while all three still match.
     */
    private var lineupOrder: List<String>? = null
    private var lineupIndex: ChannelVariants? = null
    private var lineupCustom: WatchList? = null

    // Reuses the stored seed for up to twelve hours, then starts a new one.
    internal val discoverySeed: Long by lazy {
        val now = System.currentTimeMillis()
        // The stored value is "seed|savedAtMillis"; text that does not split into exactly two
        // parts is ignored and a new seed is made.
        val saved = settings.string("discovery-seed").split('|').takeIf { it.size == 2 }
        if (saved != null) {
            val seed = saved[0].toLongOrNull()?.takeIf {
                // Age must fall within 0..43,200,000 ms (twelve hours): a seed saved five hours
                // ago has age 18,000,000 and is reused, while a save time in the future gives a
                // negative age and is rejected; an unreadable time counts as 0, making the age
                // equal to now.
                now - (saved[1].toLongOrNull() ?: 0L) in 0L..43_200_000L
            }
            if (seed != null) return@lazy seed
        }
        // A fresh nanoTime value becomes the seed and is stored together with the current
        // wall-clock time for the next twelve-hour window.
        System.nanoTime().also { settings.put("discovery-seed", "$it|$now") }
    }

    /**
     * Created on first use; the guide and detail caches live under filesDir in "guide-v1" and
     * "details-v1" and are encrypted and decrypted through the vault.
     */
    internal val repository by lazy {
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
     * The connected account, or null after disconnect; coroutines compare it with the account they
     * started for after every suspension.
     */
    var source by mutableStateOf<Source?>(null)
        private set
    var section by mutableStateOf(Section.LIVE)
        internal set
    var accountReturnScreen = "home"

    var busy by mutableStateOf(false)
        private set
    var restoringLibrary by mutableStateOf(false)
        private set
    var restoringSavedAccount by mutableStateOf(false)
        private set

    /**
     * Category filter for browsing; a blank value means every category.
     */
    var group by mutableStateOf("")

    var onlyFavourites by mutableStateOf(false)

    var favourites by mutableStateOf<Set<String>>(emptySet())
        private set
    var watchLists by mutableStateOf<List<WatchList>>(emptyList())
        private set
    var listDialogOpen by mutableStateOf(false)
        private set
    var listEntry by mutableStateOf<Entry?>(null)
        private set
    var listForChannels by mutableStateOf(false)
        private set
    /**
     * Id of the channel watch list used as the lineup, or null for the full channel order; connect
     * restores it only when that list still exists as a channel list.
     */
    var activeChannelListId by mutableStateOf<String?>(null)
        private set
    var channelOrder by mutableStateOf<List<String>>(emptyList())
        private set
    var checkingAccount by mutableStateOf(false)
        private set
    var accountStatusError by mutableStateOf("")
        private set
    /**
     * Wall-clock time of the last successful account-usage check; 0 means not checked since
     * connect or the last password change.
     */
    var accountCheckedAt by mutableStateOf(0L)
        private set
    var episodes by mutableStateOf<List<Episode>>(emptyList())
    var detailBusy by mutableStateOf(false)
        private set

    internal val dataUsageReader: DataUsage by lazy { DataUsage(getApplication<Application>()) }
    internal val descriptionApi: ManagedApi by lazy { ManagedApi() }

    /**
     * Estimated bytes shown in the metered dialog; null while prepareDataEstimate is still
     * working.
     */
    var meteredEstimateBytes by mutableStateOf<Long?>(null)
        private set
    /**
     * True when the metered dialog was opened only by the mobile-estimate setting;
     * prepareDataEstimate fills the estimate only for such requests.
     */
    var meteredEstimateOnly by mutableStateOf(false)
        private set

    var checkingDataEstimate by mutableStateOf(false)
        internal set

    /**
     * The HTTP call of the running data estimate, shared between the IO worker that sets it and
     * cancelDataEstimate, which cancels it from the main thread.
     */
    internal val dataEstimateCall = AtomicReference<Call?>(null)

    /**
     * Parsed XMLTV guide keyed by epgId, used for sources that are not Xtream; xmlGuideState is
     * "missing", "loading", "ready" or "error" and xmlGuideDay is the guideDay of the fetch.
     */
    internal var xmlGuide: Map<String, List<Programme>> = emptyMap()
    internal var xmlGuideState = "missing"
    internal var xmlGuideDay = ""

    internal val homeLibraryMemory = HomeLibraryMemory()

    /**
     * Settings key of an account's saved Home snapshot, derived from a stable id of its sourceKey.
     */
    internal fun homeSnapshotKey(account: Source): String =
        "home-v1-" + stableId(account.sourceKey)

    /**
     * Added to discoverySeed wherever a shuffle seed is needed, so a reshuffle changes every
     * shuffled order without touching the stored seed.
     */
    var shuffleEpoch by mutableIntStateOf(0)
        private set

    /**
     * Changing the epoch changes the seed, so sortCatalog's shuffle cache misses and a new order
     * is produced; the focus position is reset with it.
     */
    fun reshuffleCatalog() {
        shuffleEpoch += 1
        resetCatalogPosition()
    }

    /**
     * Sort mode stored per section under "sort-" plus the section name, falling back to
     * CatalogSort's default for that section.
     */
    fun catalogSortMode(section: Section = this.section): String =
        settings.string("sort-" + section.name, CatalogSort.defaultFor(section))

    /**
     * Every assignment, even of the current value, bumps screenNavigationVersion and cancels a
     * pending Home navigation, so a slow home() cannot pull the user away from a screen opened
     * meanwhile.
     */
    var screen: String
        get() = screenState
        set(value) {
            if (value != "browse") {
                // The full-page category belongs to Browse only.
                tvCategoryPage = null
                tvCategoryReturnToFilter = false
            }
            // The toolbar return target survives re-assigning the same screen and is cleared only
            // on a real screen change.
            if (value != screenState) tvToolbarReturn = null
            screenNavigationVersion += 1
            homeNavigationJob?.cancel()
            homeNavigationJob = null
            screenState = value
        }

    var changingPassword by mutableStateOf(false)
        private set
    var passwordChangeError by mutableStateOf("")
        private set
    var passwordChangeSuccess by mutableStateOf(false)
        private set

    fun resetPasswordMessage() {
        passwordChangeError = ""
        passwordChangeSuccess = false
    }

    /**
     * Changes the password on the server, then rebinds the loaded catalog to the new credentials
     * and swaps in the updated account; the change is applied locally only if the same account is
     * still connected after each suspension.
     */
    fun changeAccountPassword(current: String, new: String, repeated: String) {
        // A change already in progress ignores further requests until its finally block runs.
        if (changingPassword) return
        val account = source ?: return
        resetPasswordMessage()
        // The repeat is compared locally, so a mismatch never reaches the server.
        if (new != repeated) {
            passwordChangeError = "Nowe hasła nie są takie same."
            return
        }
        changingPassword = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    performAccountPasswordChange(account, current, new)
                }
                // If the user switched accounts while the server call ran, nothing local is
                // updated even though the server already accepted the new password.
                if (source != account) return@launch
                val updated = account.copy(password = new)
                val oldCatalog = catalog
                // Loads still using the old credentials are cancelled before the catalog is
                // rebound, so they cannot write stale rows afterwards.
                cancelCatalogLoads()
                connectJob?.cancel()
                catalogJob?.cancel()
                detailJob?.cancel()
                epgJob?.cancel()
                val rebound = withContext(Dispatchers.IO) {
                    // Rebinding uses the catalog captured before the cancellations, so the visible
                    // lists survive the credential change.
                    rebindCatalog(account, updated, oldCatalog)
                }
                if (source != account) return@launch

                stop()
                // Bumping the generation after stop() makes every coroutine started under the old
                // credentials discard its result.
                generation += 1
                // saveVerifiedPassword reports whether the new password reached device storage; a
                // failure still switches the in-memory account and only adds a warning message.
                val persisted = vault.saveVerifiedPassword(updated)
                source = updated
                catalog = rebound
                selected = null
                episodes = emptyList()
                previousChannel = null
                // Usage is cleared and its timestamp reset because the account-in-use data was
                // fetched with the old password.
                accountCheckedAt = 0L
                accountUsage = null
                sourcesVersion += 1
                passwordChangeSuccess = true
                if (!persisted) {
                    passwordChangeError = "Hasło na serwerze zmieniono, ale zapis na urządzeniu się nie powiódł. Przy kolejnym logowaniu użyj nowego hasła."
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so a cancelled change is not reported as a connection
                // error.
                throw cause
            } catch (cause: Exception) {
                // Argument and state exceptions carry a message meant for the user and are shown
                // as they are (an absent message becomes an empty error); every other failure gets
                // the generic connection message.
                passwordChangeError = when (cause) {
                    is IllegalArgumentException, is IllegalStateException -> cause.message.orEmpty()
                    else -> "Nie udało się połączyć z serwerem. Sprawdź połączenie i spróbuj ponownie."
                }
            } finally {
                // Runs on success, failure and cancellation, so the form is never left locked.
                changingPassword = false
            }
        }
    }
    var homeEpoch by mutableIntStateOf(0)
        private set
    /**
     * Sections absent from the map are not loaded yet; loadCatalog, search and the Home logic test
     * containsKey rather than emptiness.
     */
    var catalog by mutableStateOf<Map<Section, List<Entry>>>(emptyMap())
        internal set
    var livePreview by mutableStateOf(false)
    var message by mutableStateOf("")
    var epgMessage by mutableStateOf("")
        internal set
    /**
     * Writing the query also refreshes searchNeedle, so matchesQuery always compares against the
     * folded form of the current text.
     */
    var query: String
        get() = queryState
        set(value) {
            // searchNeedle keeps the case-folded query used for matching.
            searchNeedle = TextSearch.fold(value)
            queryState = value
        }
    var activeListId by mutableStateOf<String?>(null)

    /**
     * The request dialogs keep separate backing states so each property can choose its own setter
     * visibility.
     */
    private val channelOptionsState = mutableStateOf<Entry?>(null)
    private val channelVersionRequestState = mutableStateOf<ChannelVersionRequest?>(null)
    private val mediaVersionRequestState = mutableStateOf<MediaVersionRequest?>(null)
    private val subtitlePreferenceRequestState = mutableStateOf<SubtitlePreferenceRequest?>(null)
    var channelOptions: Entry?
        get() = channelOptionsState.value
        set(value) { channelOptionsState.value = value }
    internal var channelVersionRequest: ChannelVersionRequest?
        get() = channelVersionRequestState.value
        set(value) { channelVersionRequestState.value = value }
    var mediaVersionRequest: MediaVersionRequest?
        get() = mediaVersionRequestState.value
        private set(value) { mediaVersionRequestState.value = value }
    var subtitlePreferenceRequest: SubtitlePreferenceRequest?
        get() = subtitlePreferenceRequestState.value
        private set(value) { subtitlePreferenceRequestState.value = value }

    // Falls back to the parent series' edition when the entry carries no labels of its own.
    fun editionOf(entry: Entry): SourceEditionInfo {
        val direct = entry.languageEdition.takeIf { it.labels.isNotEmpty() }
        if (direct != null) return direct
        // The parent is looked up only for entries with a parentId; when the series section is not
        // loaded or has no such parent, the entry's own empty edition is returned.
        val seriesLabels = catalog[Section.SERIES]
            ?.firstOrNull { entry.parentId.isNotBlank() && it.id == entry.parentId }
            ?.languageEdition
        return seriesLabels ?: entry.languageEdition
    }

    /**
     * The subtitle-edition setting defaults to "polish" when it was never stored.
     */
    fun editionAllowed(entry: Entry): Boolean =
        SubtitleEditions.allowed(entry, editionOf(entry), settings.string("subtitleEditions", "polish"))

    /**
     * For an episode the label is its quality plus its edition labels; for a title it merges
     * quality and edition labels of every allowed variant without repeats, so variants (A, label
     * L) and (B, label L) give "A · L · B".
     */
    fun editionLabel(entry: Entry): String {
        return if (entry.parentId.isNotBlank()) {
            listOf(MediaMetadata.qualityLabel(entry.quality)).plus(editionOf(entry).labels)
                .filter { it.isNotBlank() }.joinToString(" · ")
        } else {
            val options = mediaOptions(entry).filter(::editionAllowed)
            options.flatMap { listOf(MediaMetadata.qualityLabel(it.quality)) + it.languageEdition.labels }
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString(" · ")
        }
    }

    /**
     * LIVE rows come from the lineup; other sections use the repository's merged title rows when
     * present, otherwise the raw catalog, keeping only titles with at least one variant allowed by
     * the subtitle setting.
     */
    fun mediaCatalog(section: Section): List<Entry> {
        if (section == Section.LIVE) return channels()
        val variants = source?.let { repository.titleVariants(it, section) }
        val rows = variants?.entries ?: catalog[section].orEmpty()
        // Including the preference and input identity prevents a setting toggle or a freshly loaded
        // catalog from reusing rows produced under a previous state.
        val preference = settings.string("subtitleEditions", "polish")
        // Synchronising on the cache map keeps the check-then-store step consistent for concurrent
        // callers.
        return synchronized(allowedCatalogs) {
            // The return inside let leaves mediaCatalog directly with the cached rows because
            // synchronized is inline.
            allowedCatalogs[section]?.takeIf { it.input === rows && it.mode == preference }?.rows?.let { return it }
            rows.filter { entry ->
                (variants?.options(entry) ?: listOf(entry))
                    .any { SubtitleEditions.allowed(it, it.languageEdition, preference) }
            }.also { allowedCatalogs[section] = AllowedCatalog(rows, preference, it) }
        }
    }

    // All variants of the entry's title, or the entry alone when none are known.
    fun mediaOptions(entry: Entry): List<Entry> {
        val options = source?.let { repository.titleVariants(it, entry.section) }?.options(entry)
        return options ?: listOf(entry)
    }

    internal fun requestSubtitlePreference(request: SubtitlePreferenceRequest) {
        // Opening the dialog only records the request; completeSubtitlePreference or
        // cancelSubtitlePreference closes it.
        subtitlePreferenceRequest = request
    }

    fun cancelSubtitlePreference() { subtitlePreferenceRequest = null }

    /**
     * Stores "polish" or "hide" and replays the original play request, so the answer is saved even
     * when the account changed meanwhile but playback then is dropped; since the setting is no
     * longer blank, play does not ask again.
     */
    fun completeSubtitlePreference(show: Boolean) {
        val request = subtitlePreferenceRequest ?: return
        settings.put("subtitleEditions", if (show) "polish" else "hide")
        subtitlePreferenceRequest = null
        if (request.account.sourceKey != source?.sourceKey) return
        play(request.entry, request.account, request.allowMetered, request.checkAccount, fromBeginning = request.fromBeginning)
    }

    // A title matches when the search text of any of its variants contains the search needle.
    fun matchesQuery(entry: Entry): Boolean {
        // A blank query matches every entry; otherwise the folded needle is searched in the search
        // text of each channel variant or title variant.
        if (query.isBlank()) return true
        val textMatches = if (entry.section == Section.LIVE) channelVariants(entry)
                          else mediaOptions(entry)
        return textMatches.any { it.searchText.contains(searchNeedle) }
    }

    // A title counts as a favourite when any of its variants is one.
    fun isFavourite(entry: Entry): Boolean {
        val candidates = if (entry.section == Section.LIVE) channelVariants(entry)
                         else mediaOptions(entry)
        // favourites holds favouriteKeys, so a title marked through one mirror counts for all of
        // its variants.
        return candidates.any { it.favouriteKey in favourites }
    }

    /**
     * Key that identifies the whole title: an episode maps to its parent series when that is
     * loaded, and the repository's canonical key then merges mirror variants; it is used as the
     * catalog focus key after playback starts.
     */
    private fun mediaCanonicalKey(entry: Entry): String {
        val owningTitle = if (entry.parentId.isNotBlank())
            catalog[Section.SERIES]?.firstOrNull { it.id == entry.parentId } ?: entry
        else entry
        val resolved = source?.let { repository.titleVariants(it, owningTitle.section)?.canonicalKey(owningTitle.favouriteKey) }
        return resolved ?: owningTitle.favouriteKey
    }

    fun lastSeen(entry: Entry): Long {
        val account = source ?: return 0L
        // The last session counts only when it belongs to the current account.
        val resume = vault.lastSession()?.takeIf { it.sourceKey == account.sourceKey }
        val group = if (entry.section == Section.LIVE) channelVariants(entry) else mediaOptions(entry)
        // For each variant the later of its stored last-seen time and the matching last-session
        // time is taken, then the latest over all variants; 0 means never seen.
        return group.maxOfOrNull { variant ->
            val persisted = vault.lastSeen(account, variant)
            val selected = resume?.takeIf { it.entry.favouriteKey == variant.favouriteKey }?.seenAt ?: 0L
            maxOf(persisted, selected)
        } ?: 0L
    }
    /**
     * Picks the variant to resume: the one in the account's last session, else the most recently
     * seen one if any was seen, else the first allowed variant, else the entry itself when no
     * variant is allowed.
     */
    private fun preferredMovie(entry: Entry): Entry {
        val account = source ?: return entry
        val options = mediaOptions(entry).filter(::editionAllowed)
        val resume = vault.lastSession()?.takeIf { it.sourceKey == account.sourceKey }?.entry
        return options.firstOrNull { it.favouriteKey == resume?.favouriteKey }
            ?: options.maxByOrNull { vault.lastSeen(account, it) }?.takeIf { vault.lastSeen(account, it) > 0L }
            ?: options.firstOrNull()
            ?: entry
    }

    /**
     * Picks the series variant the user touched last, using the later of opening and viewing
     * times; with no activity on any variant the first allowed variant is used.
     */
    private fun preferredSeries(entry: Entry): Entry {
        val account = source ?: return entry
        val options = mediaOptions(entry).filter(::editionAllowed)
        val newest = options.maxByOrNull { maxOf(vault.seriesOpened(account, it), vault.lastSeen(account, it)) }
        return newest?.takeIf { maxOf(vault.seriesOpened(account, it), vault.lastSeen(account, it)) > 0L }
            ?: options.firstOrNull() ?: entry
    }

    fun closeMediaVersions() {
        // Bumping the run invalidates an episode-version job that is still between suspension
        // points, before its cancellation is observed.
        mediaVersionRun++
        mediaVersionJob?.cancel()
        mediaVersionJob = null
        mediaVersionRequest = null
    }

    fun selectMediaVersion(option: MediaVersionOption) {
        val request = mediaVersionRequest
        // Requests still loading, from another account, or an option that was not offered are
        // ignored.
        if (request == null || request.loading || request.account.sourceKey != source?.sourceKey || option !in request.options) return
        closeMediaVersions()
        // Episode options carry their series' episode list; it replaces the shown episodes and,
        // when a series root is open, the selected series becomes that version's root.
        option.episodes?.let {
            episodes = it
            if (selected?.section == Section.SERIES && selected?.parentId.isNullOrBlank()) selected = option.series
        }
        // chooseVersion is false so play does not open the chooser again for the picked version.
        play(option.entry, request.account, chooseVersion = false, fromBeginning = request.fromBeginning)
    }

    /**
     * Shows a loading chooser at once, then loads each root series variant on IO and keeps the
     * episode with the same season and number; for episode 2×5, a root with 2×5 adds a version and
     * a root without it or one that fails to load marks the result partial.
     */
    private fun requestEpisodeVersions(base: Entry, account: Source, roots: List<Entry>, fromBeginning: Boolean) {
        closeMediaVersions()
        val identity = mediaVersionRun
        // This local shadows the property of the same name and holds the generation, not an
        // account.
        val source = generation
        mediaVersionRequest = MediaVersionRequest(base, emptyList(), account, true, fromBeginning = fromBeginning)
        mediaVersionJob = viewModelScope.launch {
            val versions = mutableListOf<MediaVersionOption>()
            var problem = false
            try {
                // The current episode is taken from the loaded list when present, otherwise looked
                // up across the roots on IO; not finding it marks the whole result as a problem.
                val current = episodes.firstOrNull { it.entry.favouriteKey == base.favouriteKey }
                    ?: withContext(Dispatchers.IO) { originalEpisode(account, roots, base) }
                if (current == null) problem = true else for (root in roots) {
                    try {
                        val loaded = withContext(Dispatchers.IO) { detailSeries(account, root) }
                        val episode = loaded.second.firstOrNull { it.season == current.season && it.number == current.number }
                        if (episode != null) versions += MediaVersionOption(episode.entry, listOf(channelVersionLabel(root), root.languageEdition.label).filter { it.isNotBlank() }.joinToString(" · "), loaded.first, loaded.second)
                        else problem = true
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A root that fails to load is reported as a partial result
                        problem = true
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                problem = true
            }
            // Roots can yield the same episode twice, so versions are reduced to one per
            // favouriteKey and URL pair.
            val lastVersions = versions.distinctBy { it.entry.favouriteKey to it.entry.url }
            // Drop the result if the catalog or the request changed meanwhile
            if (identity != mediaVersionRun || source != generation) return@launch
            // No version at all shows a failure note, some missing or failing roots show a
            // partial-result note, and a complete result has no note.
            mediaVersionRequest = MediaVersionRequest(base, lastVersions, account, note = if (versions.isEmpty()) "Nie udało się odczytać dostępnych wersji tego odcinka. Spróbuj ponownie." else if (problem) "Część wersji nie zawiera tego odcinka lub ich dane są chwilowo niedostępne." else "", fromBeginning = fromBeginning)
        }
    }

    /**
     * Shared by channels(), versionLabel and other callers, so it is synchronised; the index is
     * rebuilt only when the LIVE list is a different instance from the one it was built from.
     */
    @Synchronized private fun variants(): ChannelVariants { val list = catalog[Section.LIVE].orEmpty(); if (list !== variantInput) { variantInput = list; variantIndex = ChannelVariants(list) }; return variantIndex!! }
    fun channelVariants(entry: Entry): List<Entry> = variants().options(entry)
    fun channelVersionTags(entry: Entry): String = variants().tags(entry)
    fun channelCanonicalKey(entry: Entry): String = variants().canonicalKey(entry.favouriteKey)
    /**
     * Number of distinct version labels: channel variants for LIVE, allowed title variants for
     * movies, and 1 for series.
     */
    fun playingVersions(entry: Entry): Int = when (entry.section) { Section.LIVE -> distinctVersions(channelVariants(entry)).size; Section.MOVIES -> distinctVersions(mediaOptions(entry).filter(::editionAllowed)).size; else -> 1 }
    fun choosePlayingVersion(entry: Entry) { if (entry.section == Section.LIVE) chooseChannelVersion(entry) else play(entry, chooseVersion = true) }
    /**
     * Joins the quality or channel label with the edition label, dropping blanks and repeats; when
     * both are blank a fixed default label is returned.
     */
    fun versionLabel(entry: Entry): String = listOf(channelVersionLabel(entry), entry.languageEdition.label).filter { it.isNotBlank() }.distinct().joinToString(" · ").ifBlank { "Zwykła" }

    /** Jedna pozycja na każdą etykietę wersji: wskazana wersja, potem ostatnio
     *  oglądana na bieżącym koncie, potem najwyżej oceniona. */
    fun distinctVersions(options: List<Entry>, prefer: Entry? = null): List<Entry> {
        // Fewer than two options are returned unchanged; groups keep the order in which their
        // labels first appear, because groupBy preserves insertion order.
        if (options.size < 2) return options
        val account = source
        return options.groupBy { versionLabel(it) }.values.map { group ->
            group.firstOrNull { it.favouriteKey == prefer?.favouriteKey }
                ?: account?.let { a ->
                    group.maxByOrNull { maxOf(vault.lastSeen(a, it), vault.position(a, it)) }
                        ?.takeIf { best -> maxOf(vault.lastSeen(a, best), vault.position(a, best)) > 0L }
                }
                ?: group.maxByOrNull { variants().rank(it) }
                ?: group.first()
        }
    }

    /**
     * Non-live entries with a stored quality use its label; channels and quality-less entries ask
     * the channel variant index.
     */
    fun channelVersionLabel(entry: Entry): String =
        if (entry.section != Section.LIVE && entry.quality.isNotBlank()) MediaMetadata.qualityLabel(entry.quality)
        else variants().label(entry)

    /** Programy wszystkich kopii kanału łącznie. */
    fun channelNow(entry: Entry, now: Long = System.currentTimeMillis() / 1000): Programme? =
        channelVariants(entry).asSequence()
            .flatMap { (guideData[it.id] ?: emptyList()).asSequence() }
            .firstOrNull { it.isNow(now) }

    /**
     * Takes the earliest programme starting after now across all variants' guides; null when none
     * is known.
     */
    fun channelNext(entry: Entry, now: Long = System.currentTimeMillis() / 1000): Programme? =
        channelVariants(entry).asSequence()
            .flatMap { (guideData[it.id] ?: emptyList()).asSequence() }
            .filter { it.start > now }
            .minByOrNull { it.start }

    /** Co gra teraz — albo co się z ładowaniem programu dzieje, bo
     *  "Brak aktualnego programu" znaczy coś innego niż "jeszcze ładujemy". */
    fun channelSummary(entry: Entry): String {
        val now = System.currentTimeMillis() / 1000
        val variants = channelVariants(entry)
        val current = variants.asSequence()
            .flatMap { (guideData[it.id] ?: emptyList()).asSequence() }
            .firstOrNull { it.isNow(now) }
        // The current programme takes priority over guide state; then loading beats error, which
        // beats missing or ready, so one variant still loading and another failed shows the
        // loading text.
        return when {
            // clock formats the programme's start and end, which are epoch seconds like now.
            current != null -> "${clock(current.start)}–${clock(current.end)} · ${current.title}"
            variants.any { guideStates[it.id] == "loading" } -> "Pobieranie programu…"
            variants.any { guideStates[it.id] == "error" } -> "Program chwilowo niedostępny"
            variants.any { guideStates[it.id] == "missing" || guideStates[it.id] == "ready" } ->
                "Brak aktualnego programu"
            else -> "Program nie został jeszcze pobrany"
        }
    }

    /** Liczba pozycji listy; na liście kanałów kopie tego samego kanału liczą się raz. */
    fun watchListSize(list: WatchList): Int =
        if (list.channels) list.entries.map { variants().canonicalKey(it) }.distinct().size
        else list.entries.size

    /** Odtwarza wpis; kanał na żywo w preferowanej kopii. */
    fun requestPlayback(entry: Entry) {
        play(if (entry.section == Section.LIVE) preferredChannel(entry) else entry, chooseVersion = false)
    }

    /** Gdy kanał ma kilka różnych wersji, prosi o wybór zamiast od razu odtwarzać. */
    fun chooseChannelVersion(entry: Entry) {
        val account = source
        // The remembered version is keyed by the channel's representative and passed as prefer, so
        // it stands for its label group in the chooser.
        val remembered = account?.let {
            vault.channelVersion(it, variants().representative(entry))
        }
        val options = if (entry.section == Section.LIVE) distinctVersions(
            channelVariants(entry),
            remembered?.let { key -> channelVariants(entry).firstOrNull { it.favouriteKey == key } }
        ) else listOf(entry)
        // The chooser opens only with an account and at least two distinct labels; otherwise the
        // entry plays directly.
        if (options.size > 1 && account != null) {
            channelVersionRequest = ChannelVersionRequest(
                channel = variants().representative(entry),
                options = options,
                account = account
            )
        } else play(entry, chooseVersion = false)
    }

    fun selectChannelVersion(option: Entry) {
        val request = channelVersionRequest ?: return
        // A request for another account or with an option not on offer is closed without playing.
        if (request.account.sourceKey != source?.sourceKey ||
            request.options.none { it.favouriteKey == option.favouriteKey }) {
            channelVersionRequest = null
            return
        }
        vault.saveChannelVersion(
            request.account,
            request.channel,
            option.favouriteKey
        )
        // The number comes from the current lineup, which may differ from the number captured when
        // the request opened.
        val currentNumber = channels()
            .firstOrNull { it.favouriteKey == request.channel.favouriteKey }
            ?.number ?: request.channel.number
        channelVersionRequest = null
        play(option.copy(number = currentNumber), request.account)
    }

    private fun preferredChannel(entry: Entry): Entry {
        val options = channelVariants(entry)
        // Poza interfejsem TV, przy włączonej lekkiej wersji na sieci taryfowanej,
        // od razu wybierana jest kopia najniżej oceniona przez [variants().rank].
        if (options.size > 1 &&
            settings.string("interface") != "tv" &&
            settings.bool("cellularLightVersion", true) &&
            NetworkDataPolicy.isMetered(getApplication())
        ) {
            return options.minBy { variants().rank(it) }.copy(number = entry.number)
        }
        // W pozostałych przypadkach zapamiętana wersja kanału, a bez niej pierwsza kopia.
        val account = source
        val remembered = account?.let {
            vault.channelVersion(it, variants().representative(entry))
        }
        // A remembered version that no longer exists falls back to the first variant; every result
        // keeps the caller's lineup number.
        return options.firstOrNull { it.favouriteKey == remembered }
            ?.copy(number = entry.number)
            ?: options.first().copy(number = entry.number)
    }

    var accountUsage: AccountUsage? by mutableStateOf(null)
        private set
    var accountWarning: AccountWarning? by mutableStateOf(null)

    var selected: Entry? by mutableStateOf(null)
        private set
    var playing: Entry? by mutableStateOf(null)
        private set
    var playbackAccount: Source? by mutableStateOf(null)
        private set
    var playbackEpisodes: List<Episode> by mutableStateOf(emptyList())
        private set
    var playbackEpisodesLoading: Boolean by mutableStateOf(false)
        private set
    var playbackEpisodesError: String? by mutableStateOf(null)
        private set
    var playerFullscreen: Boolean by mutableStateOf(false)

    val settings = AppSettings(application)
    var playerLocked by mutableStateOf(false)
    var autoFullscreenRequested by mutableStateOf(false)
    /**
     * Entry and account waiting for metered consent; requestMeteredPlayback refuses a second
     * request while one is pending.
     */
    var meteredRequest by mutableStateOf<Pair<Entry, Source>?>(null)
        private set
    var setupRequested by mutableStateOf(false)
    var heavyWarning by mutableStateOf<HeavyVersionWarning?>(null)
        private set

    /**
     * Recording the key makes startPlayback skip the heavy-version check for this entry for the
     * rest of the model's life.
     */
    fun confirmHeavyVersion() {
        val warning = heavyWarning ?: return
        heavyWarning = null
        heavyApproved += warning.entry.favouriteKey
        play(warning.entry, warning.account, warning.allowMetered, chooseVersion = false)
    }

    fun chooseLighterVersion() {
        val warning = heavyWarning ?: return
        // Without a lighter alternative the warning stays open.
        val lighter = warning.lighter ?: return
        heavyWarning = null
        play(lighter, warning.account, warning.allowMetered, chooseVersion = false)
    }

    fun cancelHeavyVersion() {
        heavyWarning = null
    }
    var monthUsage by mutableStateOf<MonthUsage?>(null)
        private set
    var dataLimitBlock by mutableStateOf<DataLimitBlock?>(null)
        private set
    internal var modelCleared = false
        private set
    private var originalPlaybackOrientationValue: Int? = null

    fun getMeteredPlaybackAllowed(): Boolean {
        return meteredPlaybackAllowed
    }

    /**
     * Current year and month as YearMonth text, compared with dataLimitAcceptedMonth.
     */
    private fun monthKey(): String = YearMonth.now().toString()

    /**
     * True only when a limit above zero is set, the user has not continued past it this month, the
     * device is on cellular and the month's mobile usage has reached it.
     */
    private fun overDataLimit(): Boolean {
        val limit = MobileDataLimit.bytes(settings)
        return limit > 0 &&
            dataLimitAcceptedMonth != monthKey() &&
            NetworkDataPolicy.isCellular(getApplication()) &&
            MobileDataLimit.reached(monthUsage?.mobile ?: 0, limit)
    }

    // Magazyn opisów należy do konta; przy zmianie konta stary jest zamykany.
    private fun descriptions(): DescriptionStore? {
        // Only accounts that FrogAccess.owns get a description store; the existing store is reused
        // when its database name matches this account's stable id.
        val account = source?.takeIf { FrogAccess.owns(it) } ?: return null
        descriptionStore
            ?.takeIf { it.databaseName == "descriptions-" + stableId(account.sourceKey) + ".db" }
            ?.let { return it }
        descriptionStore?.close()
        return DescriptionStore(getApplication(), account).also { descriptionStore = it }
    }

    /**
     * Skipped while a sync runs, while the library is restoring, on a metered network or without a
     * store.
     */
    fun syncDescriptions() {
        if (descriptionJob?.isActive == true || restoringLibrary) return
        if (NetworkDataPolicy.isMetered(getApplication())) return
        val store = descriptions() ?: return
        val account = source ?: return
        descriptionJob = viewModelScope.launch(Dispatchers.IO) {
            syncDescriptions(store, this@TvModel, account)
        }
    }

    fun refreshDataUsage() {
        if (dataUsageJob?.isActive == true) return
        dataUsageJob = viewModelScope.launch {
            // A failed read keeps the previous usage rather than clearing it.
            monthUsage = withContext(Dispatchers.IO) { readMonthUsage() } ?: monthUsage
            // Crossing the limit during playback pauses the player and opens a block without a
            // request, which tells continueOverDataLimit to resume that player instead of starting
            // a new one.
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
        // Accepting is remembered for the current month, so overDataLimit stays false until the
        // month changes.
        dataLimitAcceptedMonth = monthKey()
        // A block raised before playback replays the blocked request; a block raised during
        // playback resumes the paused player.
        block.request?.let { play(it.first, it.second, block.allowMetered, chooseVersion = false) }
            ?: retainedPlayer?.play()
    }

    fun cancelOverDataLimit() {
        val block = dataLimitBlock ?: return
        dataLimitBlock = null
        // Only a block that interrupted running playback stops it; a declined new request leaves
        // current playback alone.
        if (block.request == null) stop()
    }

    var originalPlaybackOrientation: Int?
        get() = originalPlaybackOrientationValue
        set(value) { originalPlaybackOrientationValue = value }
    internal val playbackPlayerKey: String? get() = retainedPlayerUrl

    /** Nadpisuje mutable-state Compose — to sama ekranowa kopia playing, lista i konto. */
    internal fun adoptBackgroundPlayback() {
        // Moves a background session owned by another model instance into this one; a session for
        // another account is stopped instead.
        val bridge = getApplication<Application>().jankesApplication.backgroundPlayback
        val session = bridge.session ?: return
        // Nothing to adopt when the session already belongs to this model.
        if (session.model === this) return
        val sourceId = source?.sourceKey
        if (sourceId != session.account.sourceKey) {
            bridge.stop(true)
            return
        }
        // This model's own different player is released before taking over the session's player.
        retainedPlayer?.takeIf { it !== session.player }?.let { releasePlaybackPlayer(it, false) }
        retainedPlayer = session.player
        retainedPlayerUrl = session.key
        playing = session.entry
        playbackAccount = session.account
        livePreview = false
        // Metered consent and the episode queue are copied so next-episode and consent logic
        // behave as in the original model.
        meteredPlaybackAllowed = session.model.meteredPlaybackAllowed
        playbackEpisodes = session.model.playbackEpisodes
        playbackEpisodesAccount = session.model.playbackEpisodesAccount
        PlaybackProgress.rebind(session.player, this)
    }

    val playerInstance: Player? get() = retainedPlayer

    /**
     * Identifies the account and entry that were playing, so finishing a voice search resumes only
     * the same playback.
     */
    private fun voicePlaybackKey(): String? =
        playing?.let { "${playbackAccount?.sourceKey.orEmpty()}|${it.favouriteKey}" }

    fun beginVoiceSearch(): Boolean {
        val target = playerInstance
        val started = voiceSearchSession.begin(
            target,
            voicePlaybackKey(),
            target?.playWhenReady == true
        )
        // The player is paused only when a session actually started, and the session records
        // whether it had been playing.
        if (started) target?.pause()
        return started
    }

    fun finishVoiceSearch(query: String?): String? {
        return voiceSearchSession.finish(
            query,
            playerInstance,
            voicePlaybackKey(),
            { it?.resumePlayback() }
        )
    }

    /**
     * Returns the retained player when its key matches, otherwise releases it and creates a new
     * one; if the background session belonged to this model it is stopped first and restarted with
     * the new player.
     */
    fun playbackPlayer(url: String, create: () -> ExoPlayer): ExoPlayer {
        val current = retainedPlayer
        if (current != null && retainedPlayerUrl == url) return current
        val backgroundPlayback = getApplication<Application>().jankesApplication.backgroundPlayback
        val backgroundSession = backgroundPlayback.session
        val resumeBackgroundPlayer = backgroundSession?.model === this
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
        // Players owned by the background session are left alone.
        if (backgroundService.backgroundPlayback.owns(player)) return
        // A rotation keeps the retained player so the recreated screen can reuse it.
        if (keepForRotation && retainedPlayer === player) return
        if (retainedPlayer === player) {
            // The key's part before the first '|' is taken as the account; a key without '|' is
            // used whole.
            lastReleasedAccount = retainedPlayerUrl?.substringBefore('|')
            lastReleaseTime = SystemClock.elapsedRealtime()
            retainedPlayer = null
            retainedPlayerUrl = null
        }
        // add returns false for an instance already released, so each player is reported, unbound
        // from progress tracking and released only once.
        if (releasedPlayers.add(player)) {
            backgroundService.deviceReports.update("player-${System.identityHashCode(player)}", null)
            PlaybackProgress.release(player)
            player.release()
        }
    }

    override fun onCleared() {
        modelCleared = true
        // The callback installed in init refers to this model, so it is removed when the model is
        // cleared.
        PlaybackProblems.recorded = null
        cancelDataEstimate()
        retainedPlayer?.let { releasePlaybackPlayer(it, false) }
        retainedPlayer = null
        descriptionStore?.close()
        descriptionStore = null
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

    /**
     * Opens settings at the top level, dropping any pending return action or opener; the focus
     * epoch asks the UI to move focus.
     */
    fun openSettings() {
        settingsCategory = ""
        settingsReturnAction = ""
        settingsOpener = ""
        screen = "settings"
        contentFocusEpoch++
    }

    /** Otwiera ekran z poziomu ustawień i zapamiętuje akcję, do której potem wrócić. */
    fun openFromSettings(action: String, open: () -> Unit) {
        // The opener is stored after open() runs because some openers, such as showGuide, clear
        // settingsOpener themselves.
        open()
        settingsOpener = action
        contentFocusEpoch++
    }

    /** Wraca do ustawień, jeśli bieżący ekran otwarto z nich. */
    fun backToSettings(): Boolean {
        // An empty opener means the screen was not opened from settings, so the caller handles
        // back itself.
        val action = settingsOpener.ifBlank { return false }
        settingsOpener = ""
        settingsReturnAction = action
        screen = "settings"
        contentFocusEpoch++
        return true
    }

    var choosingInterface by mutableStateOf(false)

    fun openSettingsDownloads() {
        // The category is a path with '›' between levels, opening settings directly at the
        // download section.
        settingsCategory = "Sieć i dane›Pobieranie"
        downloadsFromSettings = true
        screen = "downloads"
        contentFocusEpoch += 1
    }

    fun closeDownloads() {
        // Downloads opened from settings return there with the downloads action selected;
        // otherwise the TV interface goes Home and others go to the "more" screen.
        if (downloadsFromSettings) {
            downloadsFromSettings = false
            settingsReturnAction = "action:Pobrane filmy i odcinki"
            screen = "settings"
            contentFocusEpoch += 1
        } else if (settings.string("interface") == "tv") {
            home()
        } else {
            screen = "more"
        }
    }

    var programmes by mutableStateOf<List<Programme>>(emptyList())
        private set
    var detailError by mutableStateOf("")
        private set
    var statsVersion by mutableIntStateOf(0)
        private set
    var frequentFirst by mutableStateOf(false)
    var remindersVersion by mutableIntStateOf(0)
    internal var tvCategoryPage by mutableStateOf<TvCategoryPage?>(null)
    internal var tvCategoryFocusRequest by mutableIntStateOf(0)
    internal var tvCategoryReturnToFilter = false
    internal var tvToolbarReturn: String? = null
    var channelBannerEpoch by mutableIntStateOf(0)
        private set

    /**
     * Freezes the sort mode and shuffle seed at opening time in the category page; ignored for
     * LIVE or without an account.
     */
    internal fun openTvCategory(category: String, ordered: List<Entry>, base: List<Entry>, fromFilter: Boolean = false) {
        val account = source ?: return
        if (section == Section.LIVE) return
        tvCategoryReturnToFilter = false
        tvCategoryPage = TvCategoryPage(
            account.sourceKey, section, category, base, ordered,
            catalogSortMode(), discoverySeed + shuffleEpoch, fromFilter
        )
        tvCategoryFocusRequest += 1
    }

    internal fun closeTvCategory() {
        // Remembers whether the page was opened from the filter before clearing it, so the UI can
        // return focus there.
        tvCategoryReturnToFilter = tvCategoryPage?.returnToFilter == true
        tvCategoryPage = null
        contentFocusEpoch += 1
        tvCategoryFocusRequest += 1
    }

    var contentFocusEpoch by mutableIntStateOf(0)
    /**
     * Per-section favouriteKey of the entry to focus in the catalog; startPlayback sets it to the
     * logical channel or title key.
     */
    var catalogFocus = mapOf<Section, String>()
    var catalogFocusShelf = mapOf<Section, String>()
    var catalogEntryEpoch by mutableIntStateOf(0)
        private set

    val hasCatalogFilters: Boolean
        get() = group.isNotBlank() || onlyFavourites || activeListId != null || frequentFirst

    fun resetCatalogPosition() {
        // Dropping the section's focus and bumping both epochs makes the catalog start again from
        // the top.
        catalogFocus = catalogFocus - section
        catalogEntryEpoch += 1
        contentFocusEpoch += 1
    }

    fun chooseCategory(value: String) {
        group = value
        resetCatalogPosition()
    }

    fun clearCatalogFilters() {
        group = ""
        onlyFavourites = false
        activeListId = null
        frequentFirst = false
        // On the search screen the query is the search itself and is kept.
        if (screen != "search") query = ""
        resetCatalogPosition()
    }

    fun filterWatchList(id: String?) {
        // A null id turns off the favourites-only filter as well.
        activeListId = id
        onlyFavourites = id != null
        resetCatalogPosition()
    }

    var channelDigits by mutableStateOf("")
    var sourcesVersion by mutableIntStateOf(0)
    /**
     * Programmes per entry id, filled only by storeGuide.
     */
    var guideData by mutableStateOf<Map<String, List<Programme>>>(emptyMap())
        private set
    var guideBusy by mutableStateOf(false)
        private set
    /**
     * Per entry id: "loading", "ready", "missing" (loaded but empty) or "error"; an absent id was
     * never requested.
     */
    var guideStates by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var programmeSearchBusy by mutableStateOf(false)
        private set
    var programmeSearchProgress by mutableIntStateOf(0)
        private set
    var programmeSearchNote by mutableStateOf("")
        private set
    internal var upstreamSnapshot by mutableStateOf<UpstreamSnapshot?>(null)

    private fun syncUpstreamsInBackground(account: Source) {
        // Only accounts that FrogAccess.owns are synced; a new sync replaces the previous one and
        // carries the current generation.
        if (!FrogAccess.owns(account)) return
        upstreamSyncJob?.cancel()
        val version = generation
        upstreamSyncJob = viewModelScope.launch {
            syncUpstreamsInBackground(version, this@TvModel, account)
        }
    }

    /**
     * Returns the cached entries of [section], or loads them on the IO dispatcher,
     * sharing one load between concurrent callers. The result is stored in [catalog]
     * only if no newer generation started meanwhile.
     */
    internal suspend fun sectionEntries(source: Source, section: Section, background: Boolean = false): List<Entry> {
        // A loaded section returns at once without touching priorities or loads.
        catalog[section]?.let { return it }
        val version = generation
        // A foreground request brings a demoted background loader back to normal priority.
        if (!background) {
            // A foreground request raises a demoted background loader back to default priority; a
            // failure, such as the thread having ended, is ignored.
            backgroundLoadThread.takeIf { it > 0 }?.let { thread ->
                runCatching { android.os.Process.setThreadPriority(thread, 0) }
            }
        }
        val deferred = catalogLoads.getOrPut(section) {
            // The load runs in viewModelScope rather than the caller's scope, so cancelling one
            // waiting caller does not cancel the shared load; cancelCatalogLoads is what stops it.
            viewModelScope.async(Dispatchers.IO) { sectionEntries(background, source, section) }
        }
        try {
            val entries = deferred.await()
            if (version == generation) catalog = catalog + (section to entries)
            return entries
        } finally {
            // The entry is removed only once completed and still current; a caller cancelled while
            // the load is pending leaves it for the next caller.
            if (deferred.isCompleted && catalogLoads[section] === deferred) catalogLoads.remove(section)
        }
    }

    private fun cancelCatalogLoads() {
        catalogLoads.values.forEach { it.cancel() }
        catalogLoads.clear()
    }

    fun whenRestored(action: () -> Unit) {
        // While restoring, the action waits for restored(); otherwise it runs immediately.
        if (restoringLibrary) afterRestore += action else action()
    }

    private fun restored() {
        restoringLibrary = false
        restoringSavedAccount = false
        // The queue is copied and cleared before running, so each action runs once even if one of
        // them leads to restored() again.
        val queued = afterRestore.toList()
        afterRestore.clear()
        queued.forEach { it() }
    }

    fun sendPlaybackProblemsSoon(wait: Long = 5_000) {
        val account = source ?: return
        // Only Xtream accounts that FrogAccess.owns report problems, and only one report job runs
        // at a time.
        if (account.type != SourceType.XTREAM || !FrogAccess.owns(account)) return
        if (problemsJob?.isActive == true) return
        problemsJob = viewModelScope.launch(Dispatchers.IO) {
            sendPlaybackProblemsSoon(wait, this@TvModel, account)
        }
    }

    /**
     * Saved Home library and the sourceKey it belongs to; connect keeps it only when the connected
     * account matches.
     */
    internal var homeSnapshot: Pair<String, HomeLibrary>? = null

    /**
     * Signs in to [input], loads its catalogue and sets up the browse screen in the background.
     */
    fun connect(input: Source, persist: Boolean = true, restoring: Boolean = false) {
        // Navigation, related history and pending dialogs of the previous account are cleared
        // before anything is loaded.
        tvCategoryPage = null
        tvCategoryReturnToFilter = false
        homeNavigationJob?.cancel()
        homeNavigationJob = null
        screenNavigationVersion += 1
        relatedHistory.clear()
        cancelSubtitlePreference()
        cancelDataEstimate()
        // A rejected account still ends an in-progress restore, so queued actions are not left
        // waiting.
        if (!FrogAccess.permits(input, persist)) {
            message = "Ta wersja testowa korzysta z kont Orbita Plus. Wpisz login i hasło."
            if (restoringLibrary) restored()
            return
        }
        restoringLibrary = restoring
        if (!restoring) restoringSavedAccount = false
        accountStatusError = ""
        accountCheckedAt = 0L
        accountRefreshTime = 0L
        cancelCatalogLoads()
        channelVersionRequest = null
        closeMediaVersions()
        cancelProgrammeSearch()
        programmeScanDay = ""
        guideStates = emptyMap()
        accountCheckJob?.cancel()
        checkingAccount = false
        accountWarning = null
        accountUsage = null
        accountNetworkApproval = null
        connectJob?.cancel()
        catalogJob?.cancel()
        detailJob?.cancel()
        epgJob?.cancel()
        // The generation is bumped before the job starts, so results of every earlier connect or
        // load are discarded from here on.
        generation += 1
        val version = generation
        // Runs only for the latest connect: clears busy, releases queued actions and starts the
        // upstream sync, catalog check and problem report.
        fun finish() {
            if (version != generation) return
            busy = false
            restored()
            source?.let(::syncUpstreamsInBackground)
            syncCatalogIfDue()
            sendPlaybackProblemsSoon(15_000)
        }
        connectJob = viewModelScope.launch {
            busy = true
            message = ""
            try {
                // Xtream addresses are normalised by the repository; other addresses are only
                // trimmed.
                val cleanServer =
                    if (input.type == SourceType.XTREAM) Repository.normaliseServer(input.address)
                    else input.address.trim()
                val clean = input.copy(address = cleanServer)
                val opened = SystemClock.elapsedRealtime()
                // Cached sections are read from disk first, then the playlist is fetched with
                // them; the fetch also returns account usage.
                val fast = withContext(Dispatchers.IO) { loadCachedCatalog(clean, restoring) }
                val fetched = withContext(Dispatchers.IO) { loadPlaylist(clean, fast) }
                val playlist = fetched.first
                accountUsage = fetched.second
                val withEpg =
                    clean.copy(
                        epgUrl = if (clean.epgUrl.isBlank()) playlist.epgUrl else clean.epgUrl
                    )
                // Set before source changes so guide requests wait for the XMLTV load instead of
                // reading an empty guide.
                xmlGuideState =
                    if (withEpg.type == SourceType.XTREAM || withEpg.epgUrl.isBlank()) "missing" else "loading"
                // A restored account is already stored, so only a new connection is persisted.
                if (persist && !restoring) {
                    withContext(Dispatchers.IO) { persistSource(withEpg) }
                }
                source = withEpg
                previousChannel = null
                // Cached sections are shown immediately, with LIVE replaced by the freshly fetched
                // playlist.
                catalog = fast + (Section.LIVE to playlist.entries)
                section = Section.LIVE
                group = ""
                query = ""
                homeSnapshot = homeSnapshot?.takeIf { it.first == withEpg.sourceKey }
                homeSnapshot?.let { homeLibraryMemory.preset(withEpg, it.second) }
                selected = null
                playing = null
                screen = "browse"
                programmes = emptyList()
                xmlGuide = emptyMap()
                favourites = vault.favourites(withEpg)
                watchLists = vault.watchLists(withEpg)
                activeListId = null
                onlyFavourites = false
                closeLists()
                val savedChannelList = vault.activeChannelList(withEpg)
                // The saved channel list is kept only when it still exists and is a channel list.
                activeChannelListId =
                    savedChannelList?.takeIf { id -> watchLists.any { it.channels && it.id == id } }
                channelOrder = vault.channelOrder(withEpg)
                channelOptions = null
                guideData = emptyMap()
                guideCheckedAt.clear()
                guideCheckedDay.clear()
                programmeScanDay = ""
                sourcesVersion += 1
                if (restoring) {
                    CatalogLog.w(
                        "Start: kanały i zapisany Start gotowe w " +
                            "${SystemClock.elapsedRealtime() - opened} ms"
                    )
                }
                // The start screen applies only to persisted connects without a pending target;
                // "last" leaves the user on the LIVE browse screen.
                if (persist && pendingTarget == null) {
                    when (settings.string("start", "home")) {
                        "movies" -> tab(Section.MOVIES)
                        "series" -> tab(Section.SERIES)
                        "last" -> Unit
                        "home" ->
                            // Some sections are still missing: show Start now and load the rest in the background.
                            if (
                                restoring &&
                                    withEpg.type == SourceType.XTREAM &&
                                    Section.entries.any { it !in catalog }
                            ) {
                                homeEpoch += 1
                                screen = "home"
                                loadLibraryInBackground(withEpg)
                            } else {
                                // prepareHomeScreen suspends, so the version taken here shows
                                // whether the user navigated elsewhere in the meantime.
                                val navigationVersion = screenNavigationVersion
                                prepareHomeScreen()
                                // Only switch to Start if nothing else navigated meanwhile.
                                if (navigationVersion == screenNavigationVersion) {
                                    homeEpoch += 1
                                    screen = "home"
                                }
                            }
                    }
                }
                // A target requested before connecting opens once the catalog is in place.
                pendingTarget?.let {
                    pendingTarget = null
                    openTarget(it)
                }
                if (withEpg.type != SourceType.XTREAM && withEpg.epgUrl.isNotBlank()) {
                    // Launched as a child of connectJob, so the next connect's cancellation also
                    // stops this guide load.
                    launch { refreshXmlGuide(version, withEpg) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                CatalogLog.w("Wczytanie katalogu: ${error.javaClass.name}", error)
                message =
                    if (CatalogLog.memory(error)) {
                        "Za mało pamięci na wczytanie katalogu. Zamknij inne aplikacje i spróbuj ponownie."
                    } else {
                        "Nie udało się zalogować. Sprawdź login, hasło i połączenie z internetem."
                    }
            } finally {
                // finish() runs on every outcome, including cancellation, and its generation check
                // makes it a no-op for a superseded connect.
                finish()
            }
        }
    }

    var refreshVersion: Int by mutableIntStateOf(0)
        private set

    fun importFile(uri: Uri, epgUrl: String, name: String = "") {
        viewModelScope.launch {
            busy = true
            message = ""
            try {
                val imported =
                    withContext(Dispatchers.IO) {
                        importPlaylist(uri, name)
                    }
                // On success connect takes over the busy flag; only the failure path below resets
                // it here.
                connect(
                    Source(
                        type = SourceType.M3U_FILE,
                        address = imported.first,
                        epgUrl = epgUrl,
                        name = imported.second,
                    ),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                busy = false
                message = "Nie udało się odczytać listy M3U. Wybierz plik do 32 MB zawierający kanały HTTP/HTTPS."
            }
        }
    }

    fun tab(next: Section) {
        // Switching sections closes the category page and clears filters and query before loading
        // the section if needed.
        tvCategoryPage = null
        tvCategoryReturnToFilter = false
        tvToolbarReturn = null
        section = next
        screen = "browse"
        clearCatalogFilters()
        query = ""
        loadCatalog(next)
    }

    fun onPlaybackSourceFailure(
        entry: Entry,
        errorCode: Int,
    ) {
        val account = playbackAccount ?: source ?: return
        // Only accounts that FrogAccess.owns and transport-type error codes trigger a recheck.
        if (!FrogAccess.owns(account) || !PlaybackCatalogRecovery.transport(errorCode)) {
            return
        }
        val version = generation
        viewModelScope.launch {
            val confirmed = playbackFailureRecheck.run(account, entry, errorCode)
            // A check runs only when the recheck confirms the failure and the same account and
            // generation are still current.
            if (!confirmed || source != account || version != generation) {
                return@launch
            }
            // askAgain is true, so an update offer appears even for a revision the user declined
            // before.
            checkCatalog(account, true)
        }
    }

    fun refreshSource() {
        val account = source ?: return
        // A refresh already running absorbs further requests.
        if (refreshJob?.isActive == true) return
        val version = generation
        val previous = catalog
        refreshJob =
            viewModelScope.launch {
                busy = true
                message = ""
                try {
                    val outcome =
                        loadCatalogSafely("Odświeżenie katalogu") {
                            // The refresh gets the catalog captured before it started and warms
                            // the vault's history with every entry of the result.
                            val refreshed = repository.refreshCatalog(account, previous)
                            vault.warmHistory(account, refreshed.values.asSequence().flatten().asIterable())
                            refreshed
                        }
                    val refreshed = outcome.value
                    if (version == generation && source == account) {
                        if (refreshed != null) {
                            catalog = refreshed
                            refreshVersion += 1
                            markCatalogSynced(account)
                            // The status keeps the known revision and records each section's size,
                            // with -1 for a section missing from the result.
                            catalogStatus =
                                CatalogStatus(
                                    catalogStatus?.revision ?: 0L,
                                    Section.entries.map { section ->
                                        CatalogListState(section, refreshed[section]?.size ?: -1, 0, 0L)
                                    },
                                )
                        } else {
                            message = outcome.message("Nie udało się odświeżyć katalogu. Poprzednia lista pozostaje dostępna. Spróbuj ponownie.")
                        }
                    }
                } finally {
                    // A newer connect owns the busy flag, so only the same generation clears it.
                    if (version == generation) busy = false
                }
            }
    }

    fun catalogSyncedAt(account: Source? = source): Long {
        if (account == null) {
            return 0L
        }
        // Missing or unreadable values count as never synced.
        return settings.string(syncedAtPrefix + account.sourceKey).toLongOrNull() ?: 0L
    }

    private fun markCatalogSynced(account: Source) {
        // A confirmed sync restarts the automatic-check schedule.
        catalogSchedule.reset()
        settings.put(syncedAtPrefix + account.sourceKey, System.currentTimeMillis().toString())
    }

    var catalogUpdate: CatalogStatus? by mutableStateOf(null)
        private set
    var catalogStatus: CatalogStatus? by mutableStateOf(null)
        private set
    var checkingCatalog: Boolean by mutableStateOf(false)
        private set

    fun checkCatalogNow() {
        val account = source ?: return
        // Only Xtream accounts that FrogAccess.owns have catalog status checks.
        if (account.type != SourceType.XTREAM || !FrogAccess.owns(account)) return
        checkCatalog(account, true)
    }

    fun syncCatalogIfDue() {
        val account = source ?: return
        // Skipped while restoring, busy, refreshing or already checking, so an automatic check
        // never competes with user-visible loading.
        if (account.type != SourceType.XTREAM || !FrogAccess.owns(account) ||
            restoringLibrary || busy || refreshJob?.isActive == true || catalogSyncJob?.isActive == true
        ) {
            return
        }
        val now = System.currentTimeMillis()
        // The first check of a run is not held back by the schedule.
        if (catalogCheckedThisRun && !catalogSchedule.due(now, catalogSyncedAt(account))) return
        // Offline checks are skipped without marking the run as checked, so the next call tries
        // again.
        if (!NetworkDataPolicy.isOnline(getApplication<Application>())) return
        catalogCheckedThisRun = true
        catalogSchedule.started(now)
        checkCatalog(account, false)
    }

    private fun checkCatalog(account: Source, askAgain: Boolean) {
        // One check at a time; a second request while one runs is dropped.
        if (catalogSyncJob?.isActive == true) return
        val version = generation
        catalogSyncJob = viewModelScope.launch {
            checkingCatalog = true
            // The checking flag is cleared even if the load throws or is cancelled.
            val scanned = try { loadCatalogSafely("Sprawdzenie znacznika listy") { repository.catalogStatus(account) } } finally { checkingCatalog = false }
            if (scanned.error != null || version != generation || source != account) return@launch
            val status = scanned.value
            catalogStatus = status
            // An unknown or current status counts as synced; otherwise an update is offered, and
            // automatic checks skip a revision the user already declined, so a stored "7" hides
            // revision 7 but not revision 8.
            if (status == null || status.current) markCatalogSynced(account)
            // Only ask again for a revision the user has not declined yet.
            else if (askAgain || settings.string("catalog-declined-" + account.sourceKey) != status.revision.toString()) catalogUpdate = status
        }
    }
    fun acceptCatalogUpdate() {
        catalogUpdate = null
        // Accepting simply runs a full refresh.
        refreshSource()
    }
    fun declineCatalogUpdate() {
        val status = catalogUpdate ?: return
        // The declined revision is stored per account, where checkCatalog compares it.
        source?.let { settings.put("catalog-declined-" + it.sourceKey, status.revision.toString()) }
        catalogUpdate = null
    }
    fun loadCatalog(next: Section) {
        val current = source ?: return
        // Only Xtream sections load on demand, and a loaded section is left as it is.
        if (current.type != SourceType.XTREAM || catalog.containsKey(next)) return
        catalogJob?.cancel()
        val version = generation
        catalogJob = viewModelScope.launch {
            busy = true
            message = ""
            try {
                val entries = sectionEntries(current, next)
                if (version == generation) {
                    catalog = catalog + (next to entries)
                }
            } catch (error: CancellationException) {
                // The job replacing this one sets busy again itself; resetting it here keeps a
                // cancelled load from leaving the flag on.
                if (version == generation) busy = false
                throw error
            } catch (error: Throwable) {
                CatalogLog.w("Wczytanie sekcji ${next.name}: ${error.javaClass.name}", error)
                message = if (CatalogLog.memory(error)) "Za mało pamięci na wczytanie katalogu. Zamknij inne aplikacje i spróbuj ponownie." else "Nie udało się pobrać katalogu. Spróbuj ponownie."
            }
            if (version == generation) busy = false
        }
    }
    fun search(text: String) {
        // The query and screen change before the account checks, so searching works on whatever is
        // already loaded.
        query = text
        screen = "search"
        group = ""
        val current = source ?: return
        if (current.type != SourceType.XTREAM) return
        catalogJob?.cancel()
        val version = generation
        catalogJob = viewModelScope.launch {
            busy = true
            try {
                // Missing sections load one after another; the first failure stops the loop and
                // shows a notice that results may be incomplete.
                Section.entries.filterNot { catalog.containsKey(it) }.forEach { section ->
                    val entries = sectionEntries(current, section)
                    if (version == generation) catalog = catalog + (section to entries)
                }
            } catch (error: CancellationException) {
                if (version == generation) busy = false
                throw error
            } catch (error: Throwable) {
                CatalogLog.w("Wczytanie katalogów do wyszukiwania: ${error.javaClass.name}", error)
                message = if (CatalogLog.memory(error)) "Za mało pamięci na wczytanie katalogu. Zamknij inne aplikacje i spróbuj ponownie." else "Część katalogów nie została pobrana. Wyniki wyszukiwania mogą być niepełne."
            }
            if (version == generation) busy = false
        }
    }
    fun openRelated(entry: Entry) {
        selected?.let {
            relatedHistory.addLast(it)
            // Once nine details have accumulated the oldest is dropped, keeping at most eight
            // steps back.
            if (relatedHistory.size > 8) relatedHistory.removeFirst()
        }
        detail(entry, true)
    }

    private var lineupRows: List<Entry> = emptyList()

    fun detail(input: Entry, keepRelatedHistory: Boolean = false) {
        if (!keepRelatedHistory) relatedHistory.clear()
        // A series root opens the variant the user touched last.
        val entry = if (input.section == Section.SERIES && input.parentId.isBlank()) {
            preferredSeries(input)
        } else input
        // Channels need no detail load: only the guide is fetched, and the TV interface on an
        // unmetered network starts a preview.
        if (entry.section == Section.LIVE) {
            detailJob?.cancel()
            selected = entry
            episodes = emptyList()
            detailBusy = false
            detailError = ""
            viewModelScope.launch { ensureChannelGuide(entry) }
            if (settings.string("interface") == "tv" && !NetworkDataPolicy.isMetered(getApplication())) previewChannel(entry)
            return
        }
        detailJob?.cancel()
        selected = entry
        episodes = emptyList()
        detailError = ""
        val activeSource = source ?: return
        // Cached details are shown at once and no job is started.
        repository.cachedDetails(activeSource, entry)?.let { (info, episodes) ->
            selected = info
            this.episodes = episodes
            detailBusy = false
            return
        }
        // A stored description is shown while details load, and then the busy indicator stays off.
        val cachedDescription = descriptions()?.get(entry)
        if (cachedDescription != null) selected = Descriptions.apply(entry, cachedDescription)
        detailJob = viewModelScope.launch {
            detailBusy = cachedDescription == null
            try {
                if (entry.section == Section.MOVIES) {
                    val info = withContext(Dispatchers.IO) { enrichEntry(activeSource, entry) }
                    // The result is applied only if the user has not moved on to another entry.
                    if (selected?.id == entry.id) selected = info
                } else {
                    val result = withContext(Dispatchers.IO) { detailSeries(activeSource, entry) }
                    if (selected?.id == entry.id) {
                        selected = result.first
                        episodes = result.second
                    }
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                detailError = "Nie udało się pobrać szczegółów. Spróbuj ponownie."
            } finally {
                detailBusy = false
            }
        }
    }

    fun closeDetail() {
        // Closing a channel detail ends its preview.
        if (selected?.section == Section.LIVE && livePreview) stop()
        if (relatedHistory.isNotEmpty()) {
            val previous = relatedHistory.removeLast()
            // With related history, closing steps back to the previous detail instead of closing.
            return detail(previous, keepRelatedHistory = true)
        }
        cancelSubtitlePreference()
        cancelDataEstimate()
        closeMediaVersions()
        accountCheckJob?.cancel()
        checkingAccount = false
        accountWarning = null
        detailJob?.cancel()
        selected = null
        episodes = emptyList()
        detailBusy = false
        contentFocusEpoch += 1
    }

    fun toggle(entry: Entry) {
        if (entry.section == Section.LIVE) {
            source?.let { activeSource ->
                val channelVariants = channelVariants(entry)
                val favouriteVariants = channelVariants.filter { favourites.contains(it.favouriteKey) }
                if (favouriteVariants.isNotEmpty()) {
                    favouriteVariants.forEach { favourites = vault.toggle(activeSource, it) }
                } else {
                    favourites = vault.toggle(activeSource, variants().representative(entry))
                }
            }
        } else {
            // Movies and series open the list dialog instead of toggling directly.
            editLists(entry)
        }
    }

    fun editLists(entry: Entry) {
        listForChannels = entry.section == Section.LIVE
        listEntry = entry
        listDialogOpen = true
    }

    fun openChannelLists() {
        listForChannels = true
        listEntry = null
        listDialogOpen = true
    }

    fun selectChannelList(id: String?) {
        // The choice is persisted and the category and query filters are cleared for the new
        // lineup.
        activeChannelListId = id
        source?.let { vault.saveActiveChannelList(it, id) }
        group = ""
        query = ""
        resetCatalogPosition()
    }

    @Synchronized
    fun channels(): List<Entry> {
        // Only a channel list counts as an active lineup; a stale id yields the full channel
        // order.
        val activeList = watchLists.firstOrNull { it.id == activeChannelListId && it.channels }
        val variants = variants()
        // Reuse the cached lineup while its inputs are unchanged
        if (lineupIndex === variants && lineupOrder === channelOrder && lineupCustom == activeList) return lineupRows
        // An active list supplies its own entries as the order and, through the flag, limits the
        // lineup to them; every key is mapped to its canonical channel first.
        val rawOrder = activeList?.entries?.toList() ?: channelOrder
        val order = rawOrder.map(variants::canonicalKey)
        return ChannelLineup.apply(variants.entries, order, activeList != null).also {
            lineupRows = it
            lineupIndex = variants
            lineupOrder = channelOrder
            lineupCustom = activeList
        }
    }

    fun moveChannel(entry: Entry, position: Int) {
        val activeSource = source ?: return
        val activeList = watchLists.firstOrNull { it.id == activeChannelListId && it.channels }
        // The move works on the lineup as displayed, so positions match what the user sees.
        val keys = channels().map(Entry::favouriteKey)
        val order = ChannelLineup.move(keys, entry.favouriteKey, position)
        if (activeList != null) {
            // Inside a channel list the new order is written back into the list's entries; toSet
            // keeps the list order since it preserves insertion order.
            watchLists = watchLists.map { if (it.id == activeList.id) it.copy(entries = order.toSet()) else it }
            vault.saveWatchLists(activeSource, watchLists)
        } else {
            channelOrder = order
            vault.saveChannelOrder(activeSource, order)
        }
        // The LIVE sort is reset to default and frequentFirst is switched off so the manual order
        // is what shows.
        settings.put("sort-LIVE", "default")
        frequentFirst = false
    }

    fun resetChannelOrder() {
        source?.let {
            // An empty order means the provider's own order.
            channelOrder = emptyList()
            vault.saveChannelOrder(it, emptyList())
        }
    }

    fun closeLists() {
        listDialogOpen = false
        listEntry = null
    }

    fun openListFilter() {
        // On LIVE this toggles the favourites filter; elsewhere it opens the list dialog with no
        // entry, which the dialog treats as choosing a filter.
        if (section == Section.LIVE) {
            onlyFavourites = !onlyFavourites
            resetCatalogPosition()
        } else {
            listForChannels = false
            listEntry = null
            listDialogOpen = true
        }
    }

    fun isInSelectedList(entry: Entry): Boolean {
        if (entry.section == Section.LIVE) {
            // Channels count as in the selection when any variant is a favourite.
            return channelVariants(entry).any { favourites.contains(it.favouriteKey) }
        }
        return mediaOptions(entry).any { option ->
            if (activeListId != null) {
                // With an active list, membership is checked in that list; otherwise in
                // favourites.
                watchLists.firstOrNull { it.id == activeListId }?.entries?.contains(option.favouriteKey) == true
            } else {
                favourites.contains(option.favouriteKey)
            }
        }
    }

    fun isInWatchList(list: WatchList, entry: Entry): Boolean {
        val keys = if (entry.section == Section.LIVE) channelVariants(entry) else mediaOptions(entry)
        return keys.any { list.entries.contains(it.favouriteKey) }
    }

    /**
     * Returns an error text or null on success; names must be unique, case-insensitively, among
     * lists of the same kind.
     */
    fun createWatchList(input: String, entry: Entry?): String? {
        val current = source ?: return "Najpierw wybierz konto lub listę M3U."
        val cleanName = input.trim()
        if (cleanName.isBlank()) return "Wpisz nazwę listy."
        val channels = entry?.section == Section.LIVE || listForChannels
        if (watchLists.any { it.channels == channels && it.name.equals(cleanName, ignoreCase = true) }) {
            return "Lista o tej nazwie już istnieje."
        }
        val list = WatchList(
            UUID.randomUUID().toString(),
            cleanName,
            entry?.let { setOf(it.favouriteKey) } ?: emptySet(),
            channels,
        )
        watchLists = watchLists + list
        vault.saveWatchLists(current, watchLists)
        favourites = vault.favourites(current)
        // A list created without an entry becomes the active channel list or catalog filter at
        // once.
        if (entry == null) {
            if (channels) selectChannelList(list.id) else {
                activeListId = list.id
                onlyFavourites = true
            }
        }
        closeLists()
        return null
    }

    fun setListMembership(id: String, entry: Entry, included: Boolean) {
        val current = source ?: return
        val keys = if (entry.section == Section.LIVE) channelVariants(entry) else mediaOptions(entry)
        val variantKeys = keys.map { it.favouriteKey }.toSet()
        watchLists = watchLists.map { list ->
            if (list.id != id) list else {
                list.copy(
                    entries = if (included) list.entries + entry.favouriteKey else list.entries - variantKeys,
                )
            }
        }
        vault.saveWatchLists(current, watchLists)
        favourites = vault.favourites(current)
    }

    fun recordWatch(entry: Entry, seconds: Long) {
        if (!settings.bool("history")) return
        val current = source ?: return
        vault.recordWatch(current, entry, seconds)
        statsVersion++
    }

    /** Counted plays, summed over all mirror variants of the film. */
    fun playCount(entry: Entry): Int {
        // Reading statsVersion registers it as a Compose snapshot dependency, so callers recompose
        // when watch statistics change.
        statsVersion
        val current = source ?: return 0
        return mediaOptions(entry).sumOf { vault.cycle(current, it).count }
    }

    internal fun saveCycle(account: Source, entry: Entry, cycle: WatchCycle) {
        if (settings.bool("resume")) {
            val duration = vault.duration(account, entry)
            if (duration > 0L) {
                // Played time is the total length of the watched ranges: (0, 600) and (900, 1200)
                // give 900.
                val played = cycle.ranges.sumOf { it.second - it.first }
                vault.saveResumePlayed(account, entry, played)
            }
        }
        if (settings.bool("history")) vault.saveCycle(account, entry, cycle)
        // A counted cycle marks the title finished once, when resume or history is on.
        if (cycle.counted &&
            (settings.bool("resume") || settings.bool("history")) &&
            !vault.playbackFinished(account, entry)
        ) {
            vault.finishPlayback(account, entry)
        }
        statsVersion++
    }

    /** Own watch signals for recommendations, summed over mirror variants. */
    fun relatedSeen(entry: Entry): CatalogRecommendations.Seen? {
        val current = source ?: return null
        // A series counts only once an episode has been played; its play count is raised to at
        // least 1.
        if (entry.section == Section.SERIES) {
            val openedAt = seriesLastPlayed(entry)
            if (openedAt <= 0) return null
            val total = mediaOptions(entry).sumOf { vault.cycle(current, it).count }
            return CatalogRecommendations.Seen(total.coerceAtLeast(1), openedAt)
        }
        val plays = mediaOptions(entry).sumOf { vault.cycle(current, it).count }
        val viewedAt = lastSeen(entry)
        // A film with neither plays nor views has no signal; otherwise the count is at least 1.
        return if (plays > 0 || viewedAt > 0L) {
            CatalogRecommendations.Seen(plays.coerceAtLeast(1), viewedAt)
        } else {
            null
        }
    }

    /** Ranks a title's related pool by own watch signals. */
    fun rankRelated(pool: RelatedTitles): RelatedTitles {
        statsVersion
        // Reading statsVersion ties the ranking to watch statistics for recomposition.
        return CatalogRecommendations.rank(pool, ::relatedSeen)
    }

    fun clearHistory() {
        vault.clearHistory()
        statsVersion++
    }

    /** Seconds watched for this title — summed over mirror variants, so a film played through two sources shows the full count. */
    fun watched(entry: Entry): Long {
        val current = source ?: return 0L
        return if (entry.section == Section.LIVE) {
            channelVariants(entry).sumOf { vault.watchSeconds(current, it) }
        } else {
            mediaOptions(entry).sumOf { vault.watchSeconds(current, it) }
        }
    }

    /** Saved position for this title, or 0 when resume is off or the title is finished. */
    fun resume(entry: Entry): Long {
        statsVersion
        if (!settings.bool("resume")) return 0L
        val current = source ?: return 0L
        // Movies resolve to the variant the user would resume.
        val target = if (entry.section == Section.MOVIES) preferredMovie(entry) else entry
        if (playbackCompleted(current, target)) return 0L
        // ResumePolicy derives the start position from the saved position, duration and played
        // time.
        return ResumePolicy.position(
            vault.position(current, target),
            vault.duration(current, target),
            vault.resumePlayed(current, target),
        )
    }

    private fun playbackCompleted(source: Source, entry: Entry): Boolean =
        vault.playbackFinished(source, entry) ||
            vault.cycle(source, entry).counted ||
            ResumePolicy.atCredits(
                vault.position(source, entry),
                vault.duration(source, entry),
            )

    /** True when playback of the title has been completed. */
    fun finished(entry: Entry): Boolean {
        statsVersion
        val current = source ?: return false
        val target = if (entry.section == Section.MOVIES) preferredMovie(entry) else entry
        return playbackCompleted(current, target)
    }

    fun finishPlayback(account: Source, entry: Entry) {
        if (settings.bool("resume") || settings.bool("history")) {
            vault.finishPlayback(account, entry)
        }
        statsVersion++
    }

    /** Stored duration for the title, or the entry's own duration when no source is selected. */
    fun duration(entry: Entry): Long {
        // Without an account the entry's own duration is used; otherwise the stored duration of
        // the preferred variant.
        val current = source ?: return entry.durationMs
        val target = if (entry.section == Section.MOVIES) preferredMovie(entry) else entry
        return vault.duration(current, target)
    }

    /** Sorts the catalog by the selected mode; shuffled results are cached per section. */
    fun sortCatalog(entries: List<Entry>): List<Entry> {
        val mode = catalogSortMode()
        val seed = discoverySeed + shuffleEpoch
        // Shuffles are cached per section by input instance and seed, so recomposition keeps the
        // same order; other modes are sorted on every call with last-seen times.
        return if (mode == "shuffle") {
            val cached = shuffledCatalogs[section]
            if (cached?.input === entries && cached.seed == seed) {
                cached.rows
            } else {
                val shuffled = CatalogSort.apply(entries, mode, seed)
                shuffledCatalogs[section] = ShuffledCatalog(entries, seed, shuffled)
                shuffled
            }
        } else {
            CatalogSort.apply(entries, mode, seed) {
                if (it.section == Section.SERIES) seriesLastSeen(it) else lastSeen(it)
            }
        }
    }

    /** Most recent activity for a series card, over its variants and the last played episode. */
    fun seriesLastSeen(entry: Entry): Long {
        statsVersion
        val current = source ?: return 0L
        val last = vault.lastSession()
        return mediaOptions(entry).maxOfOrNull { option ->
            val openedAt = vault.lastSeen(current, option)
            val playedAt = vault.seriesOpened(current, option)
            // The last session counts for a variant when it played one of that variant's episodes
            // on the current account.
            val directChildAt = last
                ?.takeIf { it.sourceKey == current.sourceKey && it.entry.section == Section.SERIES && it.entry.parentId == option.id }
                ?.seenAt
                ?: 0L
            maxOf(openedAt, playedAt, directChildAt)
        } ?: 0L
    }

    fun seriesLastPlayed(entry: Entry): Long {
        val current = source ?: return 0L
        // Latest time any variant's series session was seen; 0 when none.
        return mediaOptions(entry).maxOfOrNull { vault.seriesSession(current, it)?.seenAt ?: 0L } ?: 0L
    }

    /** True when the title has a saved position to continue from; for a series root, via its last played episode. */
    fun canContinue(entry: Entry): Boolean {
        if (!settings.bool("resume")) return false
        return when (entry.section) {
            Section.MOVIES -> resume(entry) > 0
            Section.LIVE -> false
            Section.SERIES -> {
                // An episode checks its own resume; a series root checks the last session episode
                // of each variant.
                if (entry.parentId.isNotBlank()) {
                    resume(entry) > 0
                } else {
                    val current = source ?: return false
                    mediaOptions(entry).any { option ->
                        vault.seriesSession(current, option)?.entry?.let(::resume)?.let { it > 0L } == true
                    }
                }
            }
        }
    }

    var libraryProgress: Float? by mutableStateOf(null)
        internal set

    /**
     * Uses the loaded episodes of this series: without a session or with a session episode not in
     * the list the first episode is returned; a finished session episode moves to the next one, or
     * stays on itself when it is the last.
     */
    fun continuationEpisode(entry: Entry): Episode? {
        val account = source ?: return null
        val series = episodes.filter { it.entry.parentId == entry.id }
        val saved = vault.seriesSession(account, entry)?.entry ?: return series.firstOrNull()
        val current = series.indexOfFirst { it.entry.id == saved.id }
        if (current < 0) return series.firstOrNull()
        val finished = current in series.indices && finished(series[current].entry)
        return if (finished) series.getOrNull(current + 1) ?: series[current] else series[current]
    }

    /**
     * Snapshot of every input the Home library depends on; prepareHomeLibrary compares it later to
     * see whether the result is still valid.
     */
    internal fun homeRequest(): HomeLibraryMemory.Request = HomeLibraryMemory.Request(
        source,
        mediaCatalog(Section.MOVIES),
        mediaCatalog(Section.SERIES),
        channels(),
        statsVersion,
        settings.bool("resume"),
        discoverySeed + shuffleEpoch
    )

    // A stored snapshot is only a fallback while the movie or series catalog
    // is still incomplete.
    internal suspend fun prepareHomeLibrary(target: HomeLibraryMemory.Request): HomeLibrary =
        homePreparation.withLock {
            // An exact match in memory is returned without building.
            homeLibraryMemory.read(target)?.let { return it }

            val owner = target.source
            if (owner != null &&
                (!catalog.containsKey(Section.MOVIES) || !catalog.containsKey(Section.SERIES))
            ) {
                // While movies or series are still missing, the stored snapshot for the same
                // account is returned instead of building from partial data.
                homeSnapshot?.takeIf { it.first == owner.sourceKey }?.let { return it.second }
            }

            val built = withContext(Dispatchers.Default) { buildHomeLibrary(target) }
            // A cancelled caller stops here, before storing anything.
            coroutineContext.ensureActive()
            // The build is stored only if its inputs still match the current state; otherwise it
            // is returned to the caller but not remembered.
            if (target.matches(homeRequest())) {
                homeLibraryMemory.store(target, built)
                // Snapshots are saved only for Xtream accounts with both movie and series sections
                // loaded and a non-empty result.
                if (
                    owner != null &&
                    owner.type == SourceType.XTREAM &&
                    catalog.containsKey(Section.MOVIES) &&
                    catalog.containsKey(Section.SERIES) &&
                    !HomeSnapshotCodec.isEmpty(built)
                ) {
                    saveHomeSnapshot(owner, built)
                }
            }
            built
        }

    private fun loadLibraryInBackground(account: Source) {
        val scope = generation
        // The stored row count of the last load serves as a progress estimate; 0 means unknown and
        // gives indeterminate progress (-1).
        val estimate = settings.string("library-rows-${account.sourceKey}").toIntOrNull() ?: 0
        // With a snapshot to show, the load runs without a progress indicator.
        val withProgress = homeSnapshot == null
        libraryLoading = true
        if (withProgress) libraryProgress = if (estimate > 0) 0f else -1f
        viewModelScope.launch { loadLibraryInBackground(this@TvModel, withProgress, account, scope, estimate) }
    }

    /**
     * Loads the Xtream catalog when needed, then prepares the home library.
     * A failed catalog load only sets a message; the home library is still prepared.
     */
    internal suspend fun prepareHomeScreen() {
        val current = source ?: return
        try {
            // Only Xtream accounts load sections for Home; a failure only sets a message and Home
            // is still prepared from what exists.
            current.takeIf { it.type == SourceType.XTREAM }?.let { account ->
                prepareHomeScreenSections(account)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            CatalogLog.w("Wczytanie biblioteki: ${error.javaClass.name}", error)
            message = if (CatalogLog.memory(error)) {
                "Za mało pamięci na wczytanie katalogu. Zamknij inne aplikacje i spróbuj ponownie."
            } else {
                "Nie udało się pobrać części biblioteki. Możesz spróbować ponownie."
            }
        }
        // The request is built off the main thread, then the library is prepared from it.
        val target = withContext(Dispatchers.Default) { loadHomeRequest() }
        prepareHomeLibrary(target)
    }

    private fun saveHomeSnapshot(account: Source, value: HomeLibrary) {
        // The snapshot is written on IO without blocking the caller.
        viewModelScope.launch(Dispatchers.IO) { saveHomeSnapshot(value, account) }
    }

    fun home() {
        query = ""
        group = ""
        // Without an account, or while the library loads in the background and a snapshot exists,
        // Home opens at once; otherwise it opens only after prepareHomeScreen finishes.
        if (source == null) {
            homeEpoch++
            screen = "home"
        } else if (libraryLoading && homeSnapshot != null) {
            // The library keeps loading in the background and a snapshot
            // exists, so Home opens at once.
            homeNavigationJob?.cancel()
            catalogJob?.cancel()
            homeEpoch++
            screen = "home"
        } else {
            homeNavigationJob?.cancel()
            catalogJob?.cancel()
            val scope = generation
            val navigation = screenNavigationVersion
            homeNavigationJob = viewModelScope.launch {
                prepareHomeScreen()
                // Commit only if no newer generation or navigation happened meanwhile.
                if (scope == generation && navigation == screenNavigationVersion) {
                    homeEpoch++
                    homeNavigationJob = null
                    screen = "home"
                }
            }
        }
    }

    fun showGuide() {
        // Opening the guide directly clears the settings opener, so back does not return to
        // settings.
        settingsOpener = ""
        screen = "guide"
        scanProgrammeGuide(false)
    }

    /**
     * Combines the time-zone id with today's date, so either a new day or a zone change makes
     * stored guides stale.
     */
    internal fun guideDay(): String = ZoneId.systemDefault().let { "${it.id}|${LocalDate.now(it)}" }

    private fun guideFresh(id: String) =
        guideCheckedDay[id] == guideDay() && id in guideData && guideStates[id] != "error"

    private fun storeGuide(entry: Entry, rows: List<Programme>, day: String = guideDay()) {
        guideData = guideData + (entry.id to rows)
        // An empty result is stored as "missing", which the summary reports differently from a
        // failed load.
        guideStates = guideStates + (entry.id to if (rows.isEmpty()) "missing" else "ready")
        guideCheckedAt[entry.id] = SystemClock.elapsedRealtime()
        guideCheckedDay[entry.id] = day
    }

    private suspend fun programmeRows(current: Source, entry: Entry, force: Boolean = false): List<Programme> {
        // Fresh data for the current account is reused unless a refresh is forced.
        if (!force && current == source && guideFresh(entry.id)) guideData[entry.id]?.let { return it }
        return if (current.type == SourceType.XTREAM) {
            // Xtream accounts search the guide per channel through the repository on IO.
            withContext(Dispatchers.IO) { repository.searchEpg(current, entry, force) }
        } else {
            if (current.epgUrl.isBlank()) return emptyList()
            // Wait until another call has finished loading the XMLTV guide of this source.
            while (current == source && xmlGuideState == "loading") delay(100)
            if (current != source) throw CancellationException()
            // The whole XMLTV guide is fetched again only when forced or on a new guideDay.
            if (force || xmlGuideDay != guideDay()) {
                xmlGuide = withContext(Dispatchers.IO) { fetchXmlGuide(current, force) }
                xmlGuideDay = guideDay()
                xmlGuideState = "ready"
            }
            // A guide in the error state throws, so callers record the channel as failed.
            if (xmlGuideState == "error") error("EPG unavailable")
            xmlGuide[entry.epgId].orEmpty()
        }
    }

    fun openProgrammeSearch() {
        screen = "programme-search"
        scanProgrammeGuide(false)
    }

    fun cancelProgrammeSearch() {
        // Bumping the run stops the old job's finish() from clearing the flags of a newer scan.
        programmeSearchRun++
        programmeSearchJob?.cancel()
        // Stopping a running scan leaves a note that results may be incomplete.
        if (programmeSearchBusy) programmeSearchNote = "Pobieranie zatrzymane. Wyniki mogą być niepełne."
        programmeSearchBusy = false
    }

    // Programme-guide scan: walks the channels, refreshes each channel's guide, tracks errors and
    // progress, and records a summary note.
    fun scanProgrammeGuide(refresh: Boolean) { val current = source ?: return; if (!refresh && (programmeSearchBusy || programmeScanDay == guideDay())) return
        // On a metered network a non-forced scan does not download and only explains that saved
        // guides are used.
        if (!refresh && NetworkDataPolicy.isMetered(getApplication<Application>())) { programmeSearchNote = "Sieć komórkowa: wyniki z zapisanego programu. Pełny program pobierzesz przyciskiem „Odśwież ramówkę”."; return }
        // The lineup and guideDay are captured at start, so later changes to either do not alter
        // this scan.
        cancelProgrammeSearch(); val run = programmeSearchRun; val version = generation; val entries = channels(); val scanDay = guideDay()
        programmeSearchJob = viewModelScope.launch {
            // Clears the busy flag for the current run and remembers the day once every channel loaded without errors.
            fun finish() { if (run == programmeSearchRun) { programmeSearchBusy = false; if (programmeSearchProgress == entries.size && entries.none { guideStates[it.id] == "error" } && scanDay == guideDay()) programmeScanDay = scanDay } }
            programmeSearchBusy = true
            programmeSearchProgress = 0
            programmeSearchNote = ""
            try {
                var consecutiveErrors = 0
                for (entry in entries) {
                    // Channels already fresh count as progress without a request.
                    if (!refresh && guideFresh(entry.id)) { programmeSearchProgress += 1; continue }
                    // A channel left in the error state is turned into an exception so it counts
                    // towards the consecutive-error limit.
                    try { ensureChannelGuide(entry, refresh); if (version != generation) return@launch; if (guideStates[entry.id] == "error") throw IllegalStateException("EPG unavailable"); consecutiveErrors = 0 }
                    catch (error: CancellationException) { throw error }
                    catch (error: Exception) { if (version != generation) return@launch; guideStates = guideStates + (entry.id to "error"); if (++consecutiveErrors >= 3) { programmeSearchNote = "Przerwano po kolejnych błędach dostawcy. Wyniki są niepełne; spróbuj ponownie."; break } }
                    programmeSearchProgress += 1
                }
                if (programmeSearchNote.isBlank() && version == generation) {
                    val errors = entries.count { guideStates[it.id] == "error" }
                    // Coverage counts channels with at least one programme overlapping today's
                    // local midnight-to-midnight window in epoch seconds.
                    val zone = ZoneId.systemDefault(); val date = LocalDate.now(); val from = date.atStartOfDay(zone).toEpochSecond(); val until = date.plusDays(1).atStartOfDay(zone).toEpochSecond()
                    val covered = entries.count { entry -> (guideData[entry.id] ?: emptyList()).any { it.end > from && it.start < until } }
                    // An empty lineup and a source without an EPG address get specific notes;
                    // otherwise coverage is reported, with the error count when any channel
                    // failed.
                    programmeSearchNote = when {
                        entries.isEmpty() -> "Ta lista nie ma kanałów telewizyjnych."
                        current.type != SourceType.XTREAM && current.epgUrl.isBlank() -> "Ta lista nie ma adresu EPG. Dodaj go w ustawieniach źródła."
                        errors > 0 -> "Program na dzisiaj: $covered/${entries.size} kanałów. Błędy pobierania: $errors. Wyniki mogą być niepełne."
                        else -> "Program na dzisiaj: $covered/${entries.size} kanałów. Dostawca może nie udostępniać pełnej ramówki dla każdej stacji."
                    }
                }
            } finally { finish() }
        }
    }

    /**
     * One permit, so guide fetches for visible channels run one at a time.
     */
    private val visibleGuideLimit = Semaphore(1)

    suspend fun ensureChannelGuide(entry: Entry, force: Boolean = false) {
        val current = source ?: return
        val entryGeneration = generation
            visibleGuideLimit.withPermit {
                // The request is dropped if the account or generation changed while waiting for
                // the permit, or if the entry is not a channel.
                if (
                    current != source ||
                    entryGeneration != generation ||
                    entry.section != Section.LIVE
                ) {
                    return
                }
                val now = SystemClock.elapsedRealtime()
                // A channel that was never checked counts as checked long ago.
                val retryAfter = now - (guideCheckedAt[entry.id] ?: (Long.MIN_VALUE / 2))
                if (!force) {
                    if (guideFresh(entry.id)) return
                    // Don't retry a failed channel within a minute of the failure.
                    if (
                        guideStates[entry.id] == "error" &&
                        retryAfter in 0..<60_001
                    ) {
                        return
                    }
                }
                // A load already running for this channel is not duplicated.
                if (guideStates[entry.id] == "loading") return
                val day = guideDay()
                guideStates = guideStates + (entry.id to "loading")
                var output = emptyList<Programme>()
                var success = false
                try {
                    // The requested entry goes first and at most one other variant is tried; the
                    // first non-empty guide wins, while an empty result still counts as success.
                    for (variant in channelVariants(entry)
                        .sortedBy { it != entry }
                        .take(GUIDE_PROVIDER_CANDIDATES)
                    ) {
                        try {
                            output = programmeRows(current, variant, force)
                            success = true
                            if (output.isNotEmpty()) break
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            // Try the next variant.
                        }
                    }
                    // A result from an older generation is discarded; the finally block then
                    // leaves the state alone.
                    if (entryGeneration != generation) return
                    if (success) {
                        storeGuide(entry, output, day)
                    } else {
                        guideStates = guideStates + (entry.id to "error")
                        guideCheckedAt[entry.id] = SystemClock.elapsedRealtime()
                    }
                } finally {
                    // Clears a leftover loading marker, such as after cancellation, so the channel
                    // can be requested again.
                    if (entryGeneration == generation && guideStates[entry.id] == "loading") {
                        guideStates = guideStates - entry.id
                    }
                }
            }
    }

    fun refreshGuideChannel(entry: Entry) {
        val current = source ?: return
        val entryGeneration = generation
        // One forced refresh per channel at a time.
        if (guideStates[entry.id] == "loading") return
        guideStates = guideStates + (entry.id to "loading")
        viewModelScope.launch {
            try {
                val day = guideDay()
                val output = programmeRows(current, entry, true)
                if (entryGeneration == generation) storeGuide(entry, output, day)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (entryGeneration == generation) {
                    guideStates = guideStates + (entry.id to "error")
                }
            }
        }
    }

    companion object {
        private const val GUIDE_PROVIDER_CANDIDATES = 2
    }

    fun refreshGuide() {
        val current = source ?: return
        val snapshot = generation
        // Refreshes, one by one, the first twelve channels of the current category.
        val visible = channels().filter { group.isBlank() || it.category == group }.take(12)
        viewModelScope.launch {
            guideBusy = true
            try {
                visible.forEach { entry ->
                    if (snapshot != generation) return@launch
                    try {
                        guideStates = guideStates + (entry.id to "loading")
                        val selectedDay = guideDay()
                        val rows = programmeRows(current, entry, true)
                        if (snapshot == generation) storeGuide(entry, rows, selectedDay)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        if (snapshot == generation) guideStates = guideStates + (entry.id to "error")
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                message = "Nie udało się pobrać części programu TV. Spróbuj odświeżyć."
            } finally {
                guideBusy = false
            }
        }
    }

    fun requestMeteredPlayback(
        entry: Entry,
        account: Source,
        estimateBytes: Long? = null,
        estimateOnly: Boolean = false,
    ) {
        // One metered request at a time.
        if (meteredRequest != null) return
        // When the same entry is already playing, the resume position is saved and the player is
        // stopped so no data flows while the dialog is open.
        val wasPlaying = playing?.favouriteKey == entry.favouriteKey
        if (wasPlaying) {
            retainedPlayer?.let {
                if (entry.section != Section.LIVE && settings.bool("resume")) {
                    vault.savePosition(account, entry, it.currentPosition)
                }
                // Zatrzymuje transfer przed zgłoszeniem prośby o zgodę.
                it.pause()
                it.stop()
            }
        }
        meteredEstimateBytes = estimateBytes
        meteredEstimateOnly = estimateOnly
        meteredRequest = entry to account
    }

    fun cancelMeteredPlayback() {
        meteredRequest = null
        // Declining also stops any playback.
        if (playing != null) stop()
    }

    /**
     * Without an explicit policy, the older askMeteredPlayback setting decides between "ask" and
     * "allow".
     */
    fun mobilePlaybackPolicy() = settings.string(
        "mobilePlaybackPolicy",
        if (settings.bool("askMeteredPlayback")) "ask" else "allow",
    )

    fun requiresMeteredConsent(entry: Entry, metered: Boolean) =
        NetworkDataPolicy.needsConsent(
            entry.url,
            mobilePlaybackPolicy() != "allow",
            meteredPlaybackAllowed && mobilePlaybackPolicy() != "wifiOnly",
            metered,
        )

    fun cancelDataEstimate() {
        dataEstimateRun++
        dataEstimateJob?.cancel()
        dataEstimateJob = null
        // Cancels the HTTP call directly as well, since the job's cancellation does not reach a
        // blocking call.
        dataEstimateCall.getAndSet(null)?.cancel()
        checkingDataEstimate = false
    }

    internal fun prepareDataEstimate(
        entry: Entry,
        account: Source,
        checkAccount: Boolean = true,
    ) {
        cancelDataEstimate()
        val run = dataEstimateRun
        val snapshot = generation
        checkingDataEstimate = true
        dataEstimateJob = viewModelScope.launch {
            val estimate = withContext(Dispatchers.IO) {
                runCatching {
                    PlaybackDataEstimate.bytes(entry) { call ->
                        dataEstimateCall.set(call)
                        // The call is registered first and cancelled at once if the job was
                        // cancelled before registration, which the cancel in cancelDataEstimate
                        // would have missed.
                        if (!coroutineContext.isActive) call.cancel()
                    }
                }.onFailure { if (it is CancellationException) throw it }.getOrNull()
            }
            dataEstimateCall.set(null)
            // A newer estimate or a cancellation made this result stale.
            if (run != dataEstimateRun) return@launch
            checkingDataEstimate = false
            val current = meteredRequest ?: return@launch
            // The estimate is applied only to the same still-open estimate-only request of the
            // same generation that has no estimate yet.
            if (snapshot != generation || current != entry to account ||
                !meteredEstimateOnly || meteredEstimateBytes != null
            ) return@launch
            if (estimate == null) {
                message = "Nie udało się pobrać szacunku danych."
                cancelMeteredPlayback()
                return@launch
            }
            // When the account is to be checked and the same entry is playing, playback stops
            // while the user reads the estimate.
            if (checkAccount && playing?.favouriteKey == entry.favouriteKey) stop()
            meteredEstimateBytes = estimate
        }
    }

    fun confirmMeteredPlayback() {
        val request = meteredRequest ?: return
        meteredRequest = null
        meteredPlaybackAllowed = true
        val running = playing
        // For the same entry and account the player stopped by requestMeteredPlayback is prepared
        // and resumed; anything else is played anew with consent.
        if (running?.favouriteKey == request.first.favouriteKey &&
            playbackAccount?.sourceKey == request.second.sourceKey
        ) {
            retainedPlayer?.prepare()
            retainedPlayer?.play()
        } else {
            play(request.first, request.second, allowMetered = true, chooseVersion = false)
        }
    }

    private fun accountNetworkKey(account: Source): String {
        val manager = getApplication<Application>()
            .getSystemService(ConnectivityManager::class.java)
        // Without an active network the handle part is "null", which still differs from any key
        // saved while connected.
        val network = manager?.activeNetwork?.networkHandle
        return "${account.sourceKey}|$network"
    }

    fun refreshAccountUsage() {
        val current = source ?: return
        val now = SystemClock.elapsedRealtime()
        // Only Xtream accounts, not while a check runs, and at most once per ten seconds: a call
        // three seconds after the previous one is ignored.
        if (current.type != SourceType.XTREAM || checkingAccount ||
            accountRefreshTime > 0 && now - accountRefreshTime < 10_000
        ) return
        accountRefreshTime = now
        accountCheckJob?.cancel()
        accountCheckJob = viewModelScope.launch {
            checkingAccount = true
            accountStatusError = ""
            try {
                val result = withContext(Dispatchers.IO) { loadAccountUsage(current) }
                // The result is applied only if the same account is still connected.
                if (source?.sourceKey == current.sourceKey) {
                    accountUsage = result
                    if (result == null) {
                        accountStatusError = "Nie udało się sprawdzić połączeń. Spróbuj ponownie za chwilę."
                    } else {
                        accountCheckedAt = System.currentTimeMillis()
                    }
                }
            } finally {
                if (source?.sourceKey == current.sourceKey) checkingAccount = false
            }
        }
    }

    fun acceptAccountWarning() {
        val warning = accountWarning ?: return
        // The approval is bound to the current network, so playback on this network is not checked
        // again.
        accountNetworkApproval = accountNetworkKey(warning.source)
        accountWarning = null
        play(warning.entry, warning.source, meteredPlaybackAllowed, checkAccount = false)
    }

    fun play(
        input: Entry,
        account: Source? = source,
        allowMetered: Boolean = false,
        checkAccount: Boolean = true,
        chooseVersion: Boolean = true,
        fromBeginning: Boolean = false
    ) {
        // Adres uzupełniony danymi konta odtwarzamy od nowa.
        val authorized = account?.let { it.authorize(input) } ?: input
        // An account-authorised address differs from the input, so play restarts with the
        // authorised entry and every check runs against the real address.
        if (authorized.url != input.url) {
            play(
                authorized,
                account,
                allowMetered,
                checkAccount,
                chooseVersion,
                fromBeginning
            )
            return
        }
        // A movie hidden by the subtitle setting falls back to an allowed variant; otherwise a
        // message is shown and the detail closes.
        if (input.section != Section.LIVE && !input.url.startsWith("file:") && !editionAllowed(input)) {
            (if (input.section == Section.MOVIES) mediaOptions(input).firstOrNull { editionAllowed(it) } else null)
                ?.let {
                    play(it, account, allowMetered, checkAccount, chooseVersion, fromBeginning)
                    return
                }
            message = "Ta wersja z napisami jest ukryta. Zmienisz to w Ustawienia → Odtwarzanie."
            closeDetail()
            return
        }
        // Asked only before choosing a version, when the setting was never chosen and
        // NetworkDataPolicy.needsConsent reports a need for consent under metered, asking
        // conditions.
        if (
            chooseVersion &&
            account != null &&
            input.section != Section.LIVE &&
            settings.string("subtitleEditions").isBlank() &&
            NetworkDataPolicy.needsConsent(input.url, true, false, true)
        ) {
            requestSubtitlePreference(
                SubtitlePreferenceRequest(
                    input,
                    account,
                    allowMetered,
                    checkAccount,
                    fromBeginning
                )
            )
            return
        }
        // The version chooser appears only for the current account and non-file addresses.
        if (chooseVersion && account?.sourceKey == source?.sourceKey && account != null && !input.url.startsWith(
                "file:"
            )
        ) {
            if (input.section == Section.MOVIES) {
                // Movies offer distinct allowed versions, preferring the requested one; a single
                // version plays directly.
                val options = distinctVersions(mediaOptions(input).filter(::editionAllowed), input)
                if (options.size > 1) {
                    closeMediaVersions()
                    mediaVersionRequest = MediaVersionRequest(
                        title = input,
                        options = options.map {
                            MediaVersionOption(
                                if (it.favouriteKey == input.favouriteKey) input else it,
                                versionLabel(it)
                            )
                        },
                        account = account,
                        fromBeginning = fromBeginning
                    )
                    return
                }
            } else if (input.section == Section.SERIES && input.parentId.isNotBlank()) {
                // Episodes offer versions only when the parent series has several allowed
                // variants, which requestEpisodeVersions then loads.
                val options = catalog[Section.SERIES].orEmpty().firstOrNull { it.id == input.parentId }
                    ?.let { distinctVersions(mediaOptions(it).filter(::editionAllowed), it) }
                    .orEmpty()
                if (options.size > 1) {
                    requestEpisodeVersions(input, account, options, fromBeginning)
                    return
                }
            }
        }
        if (fromBeginning && account != null) {
            // Starting from the beginning resets the stored position and, with history on, starts
            // a new uncounted cycle.
            vault.restartPlayback(account, input)
            if (settings.bool("history")) vault.saveCycle(
                account, input, vault.cycle(account, input).copy(counted = false, ranges = emptyList())
            )
        }
        // Kanał logiczny z listy kanałów tego konta daje numer wyświetlany przy odtwarzaniu.
        val switchedLiveChannel = input.section == Section.LIVE &&
            account?.sourceKey == source?.sourceKey
        val selectedChannel = if (switchedLiveChannel) {
            channels().firstOrNull { it.favouriteKey == variants().canonicalKey(input.favouriteKey) }
        } else null
        val firstRequest = selectedChannel?.let { input.copy(number = it.number) } ?: input
        // Nowe odtwarzanie bez zgody kasuje wcześniejszą zgodę na dane mobilne.
        if (playing == null && !allowMetered) meteredPlaybackAllowed = false

        singleConnectionJob?.cancel()
        singleConnectionJob = null
        // In single-connection mode HTTP playback waits in playWhenNotDownloading, which carries
        // the generation taken at start.
        if (settings.bool("singleConnection", false) && firstRequest.url.startsWith("http")) {
            val generationAtStart = generation
            singleConnectionJob = viewModelScope.launch {
                playWhenNotDownloading(generationAtStart, firstRequest, selectedChannel, account, allowMetered, checkAccount)
            }
            return
        }
        startPlayback(firstRequest, selectedChannel, account, allowMetered, checkAccount)
    }

    /**
     * Runs the gates in order: data limit, metered consent or Wi-Fi only, data estimate, heavy
     * version and account in use; each gate stops here and its confirmation re-enters play with
     * the matching flag set, and only after all of them is playback committed.
     */
    fun startPlayback(
        entry: Entry,
        logical: Entry?,
        account: Source?,
        allowMetered: Boolean,
        checkAccount: Boolean
    ) {
        if (
            account != null &&
            entry.url.startsWith("http") &&
            overDataLimit()
        ) {
            // The blocked request is kept so continueOverDataLimit can replay it.
            dataLimitBlock = DataLimitBlock(
                request = entry to account,
                allowMetered = allowMetered,
                used = monthUsage?.mobile ?: 0L,
                limit = MobileDataLimit.bytes(settings)
            )
            return
        }

        // Na sieci taryfowanej pytamy o zgodę albo blokujemy w trybie tylko Wi-Fi.
        if (
            account != null &&
            !allowMetered &&
            requiresMeteredConsent(entry, NetworkDataPolicy.isMetered(getApplication()))
        ) {
            // Wi-Fi-only mode refuses instead of asking.
            if (mobilePlaybackPolicy() == "wifiOnly") {
                message = "Oglądanie jest ustawione na Tylko Wi-Fi. Zmienisz to w Ustawienia → Sieć i zużycie danych."
                return
            }
            requestMeteredPlayback(entry, account)
            return
        }
        // With the mobile-estimate setting, non-live playback without consent opens an
        // estimate-only dialog and fetches the estimate.
        if (
            account != null &&
            !allowMetered &&
            !meteredPlaybackAllowed &&
            entry.section != Section.LIVE &&
            settings.bool("mobileEstimate") &&
            NetworkDataPolicy.needsConsent(
                entry.url,
                ask = true,
                approved = false,
                metered = NetworkDataPolicy.isMetered(getApplication())
            )
        ) {
            requestMeteredPlayback(entry, account, estimateOnly = true)
            prepareDataEstimate(entry, account, checkAccount)
            return
        }

        // Na danych mobilnych wersja od 3 GB na godzinę wymaga potwierdzenia;
        // dla kanału proponujemy najlżejszy z lżejszych wariantów.
        if (
            account != null &&
            entry.url.startsWith("http") &&
            entry.favouriteKey !in heavyApproved &&
            NetworkDataPolicy.isMetered(getApplication())
        ) {
            val heavyRate = NetworkDataPolicy.gigabytesPerHour(channelVersionLabel(entry))
            // Versions from 3 GB per hour warn: a 4.0 label offers the lowest-ranked channel
            // variant below 4.0, where a variant without a known rate counts as 1.0; movies get no
            // lighter option.
            if (heavyRate != null && heavyRate >= 3.0) {
                val lighter = if (entry.section == Section.LIVE) {
                    channelVariants(entry)
                        .filter {
                            (NetworkDataPolicy.gigabytesPerHour(channelVersionLabel(it)) ?: 1.0) <
                                heavyRate
                        }
                        .minByOrNull { variants().rank(it) }
                        ?.copy(number = entry.number)
                } else null
                heavyWarning = HeavyVersionWarning(entry, account, heavyRate, lighter, allowMetered)
                return
            }
        }

        // Consent given for this request also covers later playback until stop.
        if (allowMetered) meteredPlaybackAllowed = true
        // Przed pierwszym odtwarzaniem z konta Xtream sprawdzamy jego aktywne połączenia.
        if (
            checkAccount &&
            account?.type == SourceType.XTREAM &&
            !FrogAccess.owns(account) &&
            playing == null &&
            retainedPlayer == null &&
            settings.bool("warnAccountInUse") &&
            NetworkDataPolicy.isMetered(getApplication()) &&
            NetworkDataPolicy.needsConsent(
                entry.url,
                ask = true,
                approved = false,
                metered = true
            ) &&
            accountNetworkApproval != accountNetworkKey(account) &&
            (lastReleasedAccount != account.sourceKey || SystemClock.elapsedRealtime() - lastReleaseTime >= 8_000)
        ) {
            accountCheckJob?.cancel()
            val generationAtStart = generation
            accountCheckJob = viewModelScope.launch {
                checkingAccount = true
                try {
                    val usage = withContext(Dispatchers.IO) {
                        fetchAccountUsage(this@TvModel, account)
                    }
                    if (generationAtStart == generation) {
                        accountUsage = usage
                        val active = usage?.active ?: 0
                        // Active connections raise a warning; otherwise play is called again with
                        // the check disabled.
                        if (active > 0) accountWarning = AccountWarning(entry, account, usage!!)
                        else play(
                            entry,
                            account,
                            allowMetered = allowMetered,
                            checkAccount = false,
                            chooseVersion = false
                        )
                    }
                } finally {
                    checkingAccount = false
                }
            }
            return
        }
        // A completed title starts over from the beginning with a new uncounted cycle.
        if (account != null && entry.section != Section.LIVE && playbackCompleted(account, entry)) {
            vault.restartPlayback(account, entry)
            if (settings.bool("history")) vault.saveCycle(
                account, entry, vault.cycle(account, entry).copy(counted = false, ranges = emptyList())
            )
            statsVersion++
        }
        if (account != null && settings.bool("history")) {
            // With history on, this becomes the account's last session, which resume and last-seen
            // logic read.
            vault.saveSession(LastSession(account.sourceKey, entry))
            statsVersion++
        }
        if (playing == null) {
            // Automatic fullscreen is decided only when nothing was playing, so channel switches
            // keep the current mode.
            autoFullscreenRequested = settings.string("interface") == "phone" && settings.bool("autoFullscreen")
        }
        // Zapamiętuje poprzedni kanał, jeśli zmiana następuje w obrębie tego samego konta.
        if (
            playing?.section == Section.LIVE && entry.section == Section.LIVE &&
            channelCanonicalKey(playing!!) != channelCanonicalKey(entry) &&
            playbackAccount?.sourceKey == account?.sourceKey
        ) {
            previousChannel = playing
        }
        if (selected?.section == Section.LIVE && entry.section == Section.LIVE) {
            // An open channel detail follows the switch to the new logical channel.
            selected = logical ?: entry
        }
        // Dla konta Frog wygasłe konto blokuje odtwarzanie, a adres wynika z bieżącego stanu konta.
        val snapLogical = upstreamSnapshot?.takeIf { account != null && FrogAccess.owns(account) }
        // For accounts that FrogAccess.owns, an expired upstream snapshot refuses playback.
        if (account != null && FrogAccess.owns(account) && UpstreamAccess.isExpired(snapLogical)) {
            message = "Konto jest nieaktywne lub wygasło."
            closeDetail()
            return
        }
        var resolved = if (account != null && FrogAccess.owns(account)) {
            // The address played for owned accounts comes from the upstream snapshot.
            UpstreamAccess.resolveEntry(entry, snapLogical)
        } else entry
        playbackAccount = account
        playing = resolved
        zapCursor = null
        playerLocked = false
        // Focus returns to the logical channel or to the title's canonical key.
        val focusLogical = logical?.favouriteKey ?: mediaCanonicalKey(entry)
        catalogFocus = catalogFocus + (entry.section to focusLogical)
        programmes = emptyList()
        epgMessage = ""
        if (entry.section == Section.LIVE) loadEpg(entry)
        preparePlaybackEpisodes(account, resolved)
    }

    // Zadanie wczytujące listę odcinków odtwarzanej serii.
    private var playbackEpisodesJob: Job? = null
    // Konto, dla którego zbudowano bieżącą listę odcinków.
    private var playbackEpisodesAccount: String? = null
    // Klucz logicznego kanału, od którego liczy się przełączanie kanałów.
    private var zapCursor: String? = null

    private fun preparePlaybackEpisodes(source: Source?, episode: Entry) {
        if (
            source != null &&
            episode.section == Section.SERIES &&
            !episode.parentId.isNullOrBlank()
        ) {
            // The loaded queue is kept when it already contains this episode for the same account.
            if (
                playbackEpisodesAccount == source.sourceKey &&
                EpisodePlaybackQueue.resolve(episode, playbackEpisodes).known
            ) return

            playbackEpisodesJob?.cancel()
            playbackEpisodes = emptyList()
            playbackEpisodesAccount = source.sourceKey
            playbackEpisodesError = ""
            // The series root is found among all variants of loaded series; otherwise a root is
            // formed from the episode's parent id.
            val seriesRoot = catalog[Section.SERIES].orEmpty().asSequence()
                .flatMap { mediaOptions(it).asSequence() }
                .firstOrNull { it.id == episode.parentId }
                ?: episode.copy(
                    id = episode.parentId,
                    parentId = ""
                )
            // Shown episodes are used when they contain this episode, else cached details from
            // disk.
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
                        playbackEpisodeRows(requestedSource, seriesRoot)
                    }
                    // Results apply while the same series of the same account is still playing.
                    if (isCurrentPlayback(requestedSource, requestedEpisode)) {
                        playbackEpisodes = loaded
                        if (!EpisodePlaybackQueue.resolve(requestedEpisode, loaded).known) {
                            playbackEpisodesError = "Brak tego odcinka na zapisanej liście."
                        }
                    }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (_: Exception) {
                    if (isCurrentPlayback(requestedSource, requestedEpisode)) {
                        playbackEpisodesError = "Nie udało się wczytać kolejnych odcinków."
                    }
                } finally {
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

    private fun isCurrentPlayback(source: Source, episode: Entry): Boolean =
        playbackAccount?.sourceKey == source.sourceKey &&
            playing?.parentId == episode.parentId

    fun retryPlaybackEpisodes() {
        playing?.let { preparePlaybackEpisodes(playbackAccount, it) }
    }

    fun playFollowingEpisode(currentEpisode: Entry, followingEpisode: Entry) {
        if (playing?.favouriteKey != currentEpisode.favouriteKey) return
        val source = playbackAccount ?: return
        // Only the episode the queue itself names as following is accepted, after marking the
        // current one finished.
        val following = EpisodePlaybackQueue.resolve(currentEpisode, playbackEpisodes).following
        if (following?.favouriteKey != followingEpisode.favouriteKey) return
        finishPlayback(source, currentEpisode)
        play(followingEpisode, source, chooseVersion = false)
    }

    fun switchEpisode(currentEpisode: Entry, target: Entry) {
        if (playing?.favouriteKey != currentEpisode.favouriteKey) return
        val queue = EpisodePlaybackQueue.resolve(currentEpisode, playbackEpisodes)
        // Only the queue's direct neighbours can be reached; progress is flushed before switching.
        if (!queue.known || target.favouriteKey !in listOfNotNull(queue.previous?.favouriteKey, queue.following?.favouriteKey)) return
        val source = playbackAccount ?: return
        retainedPlayer?.let { PlaybackProgress.flush(it) }
        play(target, source, chooseVersion = false, fromBeginning = false)
    }

    fun previewChannel(channel: Entry) {
        // Preview playback is stopped by closeDetail when the channel detail closes.
        livePreview = true
        play(preferredChannel(channel), chooseVersion = false)
    }

    fun returnToPlaybackCatalogue(episode: Entry) {
        stop()
        relatedHistory.clear()
        closeDetail()
        tab(episode.section)
    }

    fun returnToEpisodeList(episode: Entry) {
        // The series is looked up before returning, then its detail opens after tab has reset the
        // browse screen.
        val series = catalog[Section.SERIES].orEmpty().firstOrNull { it.id == episode.parentId }
        returnToPlaybackCatalogue(episode)
        series?.let { detail(it) }
    }

    fun stop() {
        // Zatrzymanie nie może zostawić odtwarzania w tle.
        getApplication<Application>().jankesApplication.backgroundPlayback.stop(false)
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
        // Non-live positions are saved before the player stops, when resume is on.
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
        // Without a manual channel list the ring is the current channel's category when it has
        // more than one channel; otherwise the whole lineup.
        val usesManualList = watchLists.any { it.id == activeChannelListId && it.channels }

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
        val next = if (currentIndex < 0) {
            if (delta > 0) 0 else ring.lastIndex
        } else Math.floorMod(currentIndex + delta, ring.size)
        val target = ring[next]
        zapCursor = target.favouriteKey
        play(preferredChannel(target))
        channelBannerEpoch++
    }

    fun watchChannel(channel: Entry) {
        val logical = channels().firstOrNull {
            it.favouriteKey == channelCanonicalKey(channel)
        } ?: return
        // Selecting the channel already playing does nothing.
        if (playing?.section == Section.LIVE && channelCanonicalKey(playing!!) == logical.favouriteKey) return
        play(preferredChannel(logical))
        channelBannerEpoch++
    }

    fun channelNumber(number: Int) {
        // The first lineup channel with that number plays in its preferred version.
        channels().firstOrNull { it.number == number }?.let {
            play(preferredChannel(it))
            channelBannerEpoch++
        }
    }

    internal fun loadEpg(entry: Entry) {
        epgJob?.cancel()
        val session = source ?: return
        val requestGeneration = generation
        // The loading message appears at once and is replaced when the guide arrives or fails.
        epgMessage = "Pobieranie programu…"
        epgJob = viewModelScope.launch {
            try {
                val loadedGuideDay = guideDay()
                val currentEpg = programmeRows(session, entry)
                // A result from before a disconnect or reconnect is dropped.
                if (requestGeneration != generation) return@launch
                storeGuide(entry, currentEpg, loadedGuideDay)
                // The result is stored for every channel but shown only while that channel is
                // still playing.
                if (playing?.id == entry.id) {
                    programmes = currentEpg
                    epgMessage = when {
                        currentEpg.isEmpty() -> "Dostawca nie udostępnił ramówki tego kanału."
                        currentEpg.none { it.isNow(System.currentTimeMillis() / 1000) } ->
                            "Brak aktualnej emisji w pobranej ramówce."
                        else -> ""
                    }
                }
            } catch (caught: CancellationException) {
                throw caught
            } catch (error: Exception) {
                if (playing?.id == entry.id) epgMessage = "EPG chwilowo niedostępne"
            }
        }
    }

    fun disconnect() {
        // Finishes any pending restore so queued actions are not left waiting.
        restored()
        vault.closeHistory()
        relatedHistory.clear()
        closeMediaVersions()
        // Only an account that FrogAccess.owns is removed from the vault.
        source?.takeIf(FrogAccess::owns)?.let { vault.removeSource(it) }
        accountCheckJob?.cancel()
        checkingAccount = false
        accountUsage = null
        accountStatusError = ""
        accountCheckedAt = 0L
        accountRefreshTime = 0L
        cancelCatalogLoads()
        channelVersionRequest = null
        cancelProgrammeSearch(); guideStates = emptyMap()
        // Bumped before the jobs are cancelled, so their pending results are discarded.
        generation++
        connectJob?.cancel(); catalogJob?.cancel(); detailJob?.cancel(); epgJob?.cancel()
        // Playback stops, saving its position, before the vault is cleared.
        stop(); vault.clear()
        source = null; catalog = emptyMap(); xmlGuide = emptyMap()
        selected = null; screen = "sources"; message = ""; busy = false
    }

    fun requestTarget(target: String?) {
        if (target == null) return
        // Without an account the target waits for connect; otherwise it waits until restoring
        // ends.
        if (source == null) pendingTarget = target else whenRestored { openTarget(target) }
    }

    private fun openTarget(target: String) {
        val session = source ?: return
        // The form is source|section|id|parentId, as ReminderScheduler writes it.
        val p = target.split('|')
        // The first part identifies the source account the target belongs to.
        if (p.size < 4 || p[0] != stableId(session.address + session.username)) {
            message = "To przypomnienie dotyczy innego źródła. Połącz odpowiednie konto."; return
        }
        viewModelScope.launch {
            openTarget(p, session)
        }
    }

    /**
     * Cache records that remember the input list instance and the setting or seed they were built
     * for.
     */
    private data class ShuffledCatalog(val input: List<Entry>, val seed: Long, val rows: List<Entry>)
    private data class AllowedCatalog(val input: List<Entry>, val mode: String, val rows: List<Entry>)
    data class DataLimitBlock(val request: Pair<Entry, Source>?, val allowMetered: Boolean, val used: Long, val limit: Long)

    data class HeavyVersionWarning(val entry: Entry, val account: Source, val gbPerHour: Double, val lighter: Entry?, val allowMetered: Boolean)

    init {
        /**
         * Problems recorded during playback schedule a report; onCleared removes this callback.
         */
        PlaybackProblems.recorded = {
            sendPlaybackProblemsSoon()
        }
        // Refreshes data usage and descriptions; polls faster while something plays
        // on a cellular connection with a data limit set.
        viewModelScope.launch {
            while (isActive) {
                refreshDataUsage()
                syncDescriptions()
                // While playing on cellular with a limit set, usage is checked every 30 s;
                // otherwise every 180 s.
                val pause = if (playing != null && MobileDataLimit.bytes(settings) > 0L &&
                    NetworkDataPolicy.isCellular(getApplication<Application>())) {
                    30_000L
                } else {
                    180_000L
                }
                delay(pause)
            }
        }
        /**
         * Set before the saved account is read, so whenRestored queues actions until restoring
         * ends.
         */
        restoringLibrary = true
        // Restores the saved account if it is one this app owns, unless a connection already started.
        viewModelScope.launch {
            val stored = withContext(Dispatchers.IO) { loadSavedSource() }
            val account = stored?.takeIf { FrogAccess.owns(it) }
            // A generation still at 0 means no connect started meanwhile; a non-owned or missing
            // account just ends restoring.
            if (account != null && generation == 0) {
                restoringSavedAccount = true
                connect(account, restoring = true)
            } else if (generation == 0) {
                restored()
            }
        }
    }
}
