package pl.calmeto.app

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import java.util.EnumMap
import kotlinx.coroutines.Job

// This file shows part 4 of 21 of the TvModel class. It holds the edition, catalog, media option,
// subtitle preference, search, favourite, last-seen and preferred-entry logic, and the media version
// cancellation. Members declared in other parts and used here:
//   val repository: Repository
//   val source: Source?
//   val catalog: Map<Section, List<Entry>>
//   val query: String
//   val favourites: Set<String>
//   fun channelVariants(entry: Entry): List<Entry>
//   fun channels(): List<Entry>
//   fun play(entry: Entry, account: Source, allowMetered: Boolean, checkAccount: Boolean, <flag>: Boolean = ..., fromBeginning: Boolean)
//   private class AllowedCatalog(val input: List<Entry>, val mode: String, val rows: List<Entry>?)
class TvModel(application: Application) : AndroidViewModel(application) {
    private val vault = Vault(application)
    private val settings = AppSettings(application)
    // Needle matched against the search text of each entry.
    private var searchNeedle = ""

    private val channelOptionsState = mutableStateOf<Entry?>(null)
    private val channelVersionRequestState = mutableStateOf<ChannelVersionRequest?>(null)
    private val mediaVersionRequestState = mutableStateOf<MediaVersionRequest?>(null)
    private val subtitlePreferenceRequestState = mutableStateOf<SubtitlePreferenceRequest?>(null)
    var channelOptions: Entry?
        get() = channelOptionsState.value
        set(value) { channelOptionsState.value = value }
    var channelVersionRequest: ChannelVersionRequest?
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
        // An empty label list means the entry has no edition of its own.
        val direct = entry.languageEdition.takeIf { it.labels.isNotEmpty() }
        if (direct != null) return direct
        val seriesLabels = catalog[Section.SERIES]
            ?.firstOrNull { entry.parentId.isNotBlank() && it.id == entry.parentId }
            ?.languageEdition
        // With no parent or no matching series, the entry's own label-less edition is returned.
        return seriesLabels ?: entry.languageEdition
    }

    fun editionAllowed(entry: Entry): Boolean =
        SubtitleEditions.allowed(entry, editionOf(entry), settings.string("subtitleEditions", "polish"))

    fun editionLabel(entry: Entry): String {
        return if (entry.parentId.isNotBlank()) {
            // For an episode, its quality is followed by its edition labels. For a title, labels
            // from all allowed variants are merged without repeats. For example, [A, PL] and [B,
            // PL] give "A · PL · B".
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

    private val allowedCatalogs = EnumMap<Section, AllowedCatalog>(Section::class.java)

    fun mediaCatalog(section: Section): List<Entry> {
        // Live channels skip the edition filter and its cache.
        if (section == Section.LIVE) return channels()
        val variants = source?.let { repository.titleVariants(it, section) }
        val rows = variants?.entries ?: catalog[section].orEmpty()
        // Including the preference and input identity prevents a setting toggle or a freshly loaded
        // catalog from reusing rows produced under a previous state.
        val preference = settings.string("subtitleEditions", "polish")
        return synchronized(allowedCatalogs) {
            // A cached list is reused only when it was built from this exact rows instance and
            // under the same preference. The inner return leaves mediaCatalog directly.
            allowedCatalogs[section]?.takeIf { it.input === rows && it.mode == preference }?.rows?.let { return it }
            // A title stays when any of its variants passes the subtitle edition check, so one
            // allowed variant keeps the whole title listed.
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
        subtitlePreferenceRequest = request
    }

    fun cancelSubtitlePreference() { subtitlePreferenceRequest = null }

    fun completeSubtitlePreference(show: Boolean) {
        val request = subtitlePreferenceRequest ?: return
        settings.put("subtitleEditions", if (show) "polish" else "hide")
        subtitlePreferenceRequest = null
        // The preference is saved even when the account changed while the prompt was open.
        // Playback only resumes for the account that asked.
        if (request.account.sourceKey != source?.sourceKey) return
        play(request.entry, request.account, request.allowMetered, request.checkAccount, fromBeginning = request.fromBeginning)
    }

    // A title matches when the search text of any of its variants contains the search needle.
    fun matchesQuery(entry: Entry): Boolean {
        // A blank query matches everything, whatever the needle holds.
        if (query.isBlank()) return true
        val textMatches = if (entry.section == Section.LIVE) channelVariants(entry)
                          else mediaOptions(entry)
        return textMatches.any { it.searchText.contains(searchNeedle) }
    }

    // A title counts as a favourite when any of its variants is one.
    fun isFavourite(entry: Entry): Boolean {
        val candidates = if (entry.section == Section.LIVE) channelVariants(entry)
                         else mediaOptions(entry)
        return candidates.any { it.favouriteKey in favourites }
    }

    private fun mediaCanonicalKey(entry: Entry): String? {
        // An episode is keyed by its owning series. If that series is not in the catalog, the
        // episode's own key is used.
        val owningTitle = if (entry.parentId.isNotBlank())
            catalog[Section.SERIES]?.firstOrNull { it.id == entry.parentId } ?: entry
        else entry
        // Without a source or a known canonical key, the plain favourite key is used.
        val resolved = source?.let { repository.titleVariants(it, owningTitle.section)?.canonicalKey(owningTitle.favouriteKey) }
        return resolved ?: owningTitle.favouriteKey
    }

    fun lastSeen(entry: Entry): Long {
        val account = source ?: return 0L
        val resume = vault.lastSession()?.takeIf { it.sourceKey == account.sourceKey }
        val group = if (entry.section == Section.LIVE) channelVariants(entry) else mediaOptions(entry)
        return group.maxOfOrNull { variant ->
            val persisted = vault.lastSeen(account, variant)
            // The current session's seenAt counts only for the matching variant, and only when it
            // belongs to the current source.
            val selected = resume?.takeIf { it.entry.favouriteKey == variant.favouriteKey }?.seenAt ?: 0L
            maxOf(persisted, selected)
        } ?: 0L
    }
    private fun preferredMovie(entry: Entry): Entry {
        val account = source ?: return entry
        val options = mediaOptions(entry).filter(::editionAllowed)
        val resume = vault.lastSession()?.takeIf { it.sourceKey == account.sourceKey }?.entry
        // Order: the variant from the last session, then the most recently seen variant, then the
        // first allowed one. The original entry is used only when no variant is allowed.
        return options.firstOrNull { it.favouriteKey == resume?.favouriteKey }
            ?: options.maxByOrNull { vault.lastSeen(account, it) }?.takeIf { vault.lastSeen(account, it) > 0L }
            ?: options.firstOrNull()
            ?: entry
    }

    private fun preferredSeries(entry: Entry): Entry {
        val account = source ?: return entry
        val options = mediaOptions(entry).filter(::editionAllowed)
        val newest = options.maxByOrNull { maxOf(vault.seriesOpened(account, it), vault.lastSeen(account, it)) }
        // A zero from both timestamps means the series was never opened or watched, so the first
        // allowed option is used.
        return newest?.takeIf { maxOf(vault.seriesOpened(account, it), vault.lastSeen(account, it)) > 0L }
            ?: options.firstOrNull() ?: entry
    }
    private var mediaVersionRun = 0
    private var mediaVersionJob: Job? = null

    fun closeMediaVersions() {
        // Bumping the counter on every close means any run number captured earlier no longer
        // matches.
        mediaVersionRun++
        mediaVersionJob?.cancel()
        mediaVersionJob = null
        mediaVersionRequest = null
    }

}
