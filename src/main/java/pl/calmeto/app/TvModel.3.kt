package pl.calmeto.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class TvModel(application: Application) : AndroidViewModel(application) {
    private var catalogJob: Job? = null
    private var connectJob: Job? = null
    private var detailJob: Job? = null
    private var epgJob: Job? = null
    internal var generation = 0
    private var homeNavigationJob: Job? = null
    private var screenNavigationVersion = 0
    private var tvCategoryReturnToFilter = false
    private var tvToolbarReturn: String? = null
    internal val homeLibraryMemory = HomeLibraryMemory()
    internal val relatedTitlesMemory: RelatedTitlesMemory
    /**
     * Computed on first read, then fixed for the life of the model.
     */
    private val discoverySeedHolder: Lazy<Long>
    internal val discoverySeed: Long get() = discoverySeedHolder.value

    /**
     * The key depends only on the account's sourceKey, so the same account always maps to the same
     * snapshot.
     */
    internal fun homeSnapshotKey(account: Source): String =
        "home-v1-" + stableId(account.sourceKey)

    var shuffleEpoch by mutableIntStateOf(0)
        private set

    fun reshuffleCatalog() {
        shuffleEpoch += 1
        resetCatalogPosition()
    }

    fun catalogSortMode(section: Section = this.section): String =
        settings.string("sort-" + section.name, CatalogSort.defaultFor(section))

    private val repositoryHolder = lazy { Repository(getApplication()) }
    val repository: Repository get() = repositoryHolder.value
    val vault: Vault
    val settings: AppSettings
    var source by mutableStateOf<Source?>(null)
        private set
    var section by mutableStateOf(Section.Movies)
        internal set
    private var screenState by mutableStateOf("loading")
    var screen: String
        get() = screenState
        set(value) {
            if (value != "browse") {
                // The full-page category belongs to Browse only.
                setTvCategoryPage(null)
                tvCategoryReturnToFilter = false
            }
            // The toolbar return target is kept when the same screen is assigned again.
            if (value != screenState) tvToolbarReturn = null
            // The version is bumped and pending home navigation is cancelled on every assignment,
            // even an unchanged one.
            screenNavigationVersion += 1
            homeNavigationJob?.cancel()
            homeNavigationJob = null
            screenState = value
        }

    var accountReturnScreen: String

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

    fun changeAccountPassword(current: String, new: String, repeated: String) {
        // Ignores a second submission while one is in flight.
        if (changingPassword) return
        val account = source ?: return
        resetPasswordMessage()
        // Mismatched entries are rejected before any network call.
        if (new != repeated) {
            passwordChangeError = "Nowe hasła nie są takie same."
            return
        }
        changingPassword = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    changeAccountPasswordOnServer(account, current, new)
                }
                // The account may have been switched while the server call ran; results for a
                // replaced account are dropped.
                if (source != account) return@launch
                val updated = account.copy(password = new)
                val oldCatalog = catalog
                // These loads are cancelled before rebinding so none of them finishes after the
                // catalog is swapped to the updated account.
                cancelCatalogLoads()
                connectJob?.cancel()
                catalogJob?.cancel()
                detailJob?.cancel()
                epgJob?.cancel()
                val rebound = withContext(Dispatchers.IO) {
                    reboundCatalog(account, updated, oldCatalog)
                }
                // Checked again because the rebinding step also suspends.
                if (source != account) return@launch

                stop()
                generation += 1
                // The server already holds the new password, so a failed local save still counts
                // as success, with a warning added below.
                val persisted = vault.saveVerifiedPassword(updated)
                source = updated
                catalog = rebound
                setSelected(null)
                setEpisodes(emptyList())
                setPreviousChannel(null)
                setAccountCheckedAt(0L)
                setAccountUsage(null)
                sourcesVersion += 1
                passwordChangeSuccess = true
                if (!persisted) {
                    passwordChangeError = "Hasło na serwerze zmieniono, ale zapis na urządzeniu się nie powiódł. Przy kolejnym logowaniu użyj nowego hasła."
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // Argument and state errors carry a message meant for display; any other failure
                // gets the generic connection text.
                passwordChangeError = when (cause) {
                    is IllegalArgumentException, is IllegalStateException -> cause.message.orEmpty()
                    else -> "Nie udało się połączyć z serwerem. Sprawdź połączenie i spróbuj ponownie."
                }
            } finally {
                // The flag is cleared on every exit path, including cancellation, so the form
                // never stays locked.
                changingPassword = false
            }
        }
    }
    var homeEpoch by mutableIntStateOf(0)
        private set
    var catalog by mutableStateOf<Map<Section, List<Entry>>>(emptyMap())
        internal set
    var busy by mutableStateOf(false)
        private set
    var restoringLibrary by mutableStateOf(false)
        private set
    var restoringSavedAccount by mutableStateOf(false)
        private set
    var livePreview by mutableStateOf(false)
    var message by mutableStateOf("")
    var epgMessage by mutableStateOf("")
        internal set
    private var searchNeedle: String = ""
    private var queryState by mutableStateOf("")
    var query: String
        get() = queryState
        set(value) {
            // searchNeedle keeps the case-folded query used for matching.
            searchNeedle = TextSearch.fold(value)
            queryState = value
        }
    var group by mutableStateOf("")
    var onlyFavourites by mutableStateOf(false)
    var favourites by mutableStateOf(emptySet<String>())
        private set
    var watchLists by mutableStateOf(emptyList<WatchList>())
        private set
    var activeListId by mutableStateOf<String?>(null)
    var listDialogOpen by mutableStateOf(false)
        private set
    var listEntry by mutableStateOf<Entry?>(null)
        private set
    var listForChannels by mutableStateOf(false)
        private set
    var activeChannelListId by mutableStateOf<String?>(null)
        private set
    var channelOrder by mutableStateOf(emptyList<String>())
        private set
}
