package pl.calmeto.app

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TvModel(app: Application) : AndroidViewModel(app) {
    private val vault = Vault(app)
    private val settings = AppSettings(app)
    private val heavyApproved = HashSet<String>()
    private var catalogFocus: Map<Section, String> = emptyMap()
    internal var generation = 0
    private var zapCursor: String? = null
    private var accountCheckJob: Job? = null
    private var meteredPlaybackAllowed = false
    private var accountNetworkApproval: String? = null
    private var singleConnectionJob: Job? = null
    private var lastReleasedAccount: String? = null
    private var lastReleaseTime = 0L
    private var retainedPlayer: ExoPlayer? = null

    fun play(
        input: Entry,
        account: Source?,
        allowMetered: Boolean = false,
        checkAccount: Boolean = true,
        chooseVersion: Boolean = true,
        fromBeginning: Boolean = false
    ) {
        // Adres uzupełniony danymi konta odtwarzamy od nowa.
        val authorized = account?.let { it.authorize(input) } ?: input
        // When authorization changes the address, the whole sequence runs again on the authorized
        // entry. The recursion stops once authorize leaves the url unchanged.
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
        // For movies, a hidden edition falls back to the first allowed version. Other sections
        // just show the message, and local files skip this check.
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
        // The subtitle preference is asked for only while no edition preference is saved, so this
        // happens once per account setup.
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
        // The version picker is offered only for the current source's account and never for local
        // files.
        if (chooseVersion && account?.sourceKey == source?.sourceKey && account != null && !input.url.startsWith(
                "file:"
            )
        ) {
            if (input.section == Section.MOVIES) {
                val options = distinctVersions(mediaOptions(input).filter(::editionAllowed), input)
                if (options.size > 1) {
                    closeMediaVersions()
                    mediaVersionRequest = MediaVersionRequest(
                        source = input,
                        options = options.map {
                            // The option matching the input keeps the input entry itself, so its
                            // fields are not replaced by the catalog copy.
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
                // An episode's versions come from its parent series entry in the catalog. An
                // unknown parent gives no options and plays directly.
                val options = catalog[Section.SERIES].orEmpty().firstOrNull { it.id == input.parentId }
                    ?.let { distinctVersions(mediaOptions(it).filter(::editionAllowed), it) }
                    .orEmpty()
                if (options.size > 1) {
                    requestEpisodeVersions(input, account, options, fromBeginning)
                    return
                }
            }
        }
        // Starting from the beginning clears saved progress and the completed flag before
        // playback.
        if (fromBeginning && account != null) {
            vault.restartPlayback(account, input)
            if (settings.bool("history")) vault.saveCycle(
                account, input, vault.cycle(account, input).copy(completed = false, finishedAtMs = emptyList())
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

        // Only the latest request may continue single-connection playback. An earlier pending one
        // is cancelled.
        singleConnectionJob?.cancel()
        singleConnectionJob = null
        if (settings.bool("singleConnection", false) && firstRequest.url.startsWith("http")) {
            val generationAtStart = generation
            singleConnectionJob = viewModelScope.launch {
                singleConnectionPlay(generationAtStart, firstRequest, selectedChannel, account, allowMetered, checkAccount)
            }
            return
        }
        startPlayback(firstRequest, selectedChannel, account, allowMetered, checkAccount)
    }

    fun startPlayback(
        entry: Entry,
        logical: Entry?,
        account: Source?,
        allowMetered: Boolean,
        checkAccount: Boolean
    ) {
        // The data limit is checked before metered consent, so the limit block wins even if
        // consent was given.
        if (
            account != null &&
            entry.url.startsWith("http") &&
            overDataLimit()
        ) {
            dataLimitBlock = DataLimitBlock(
                playback = entry to account,
                ignoreMobileWarning = allowMetered,
                mobileBytes = monthUsage?.mobile ?: 0L,
                limitBytes = MobileDataLimit.bytes(settings)
            )
            return
        }

        // Na sieci taryfowanej pytamy o zgodę albo blokujemy w trybie tylko Wi-Fi.
        if (
            account != null &&
            !allowMetered &&
            requiresMeteredConsent(entry, NetworkDataPolicy.isMetered(getApplication()))
        ) {
            if (mobilePlaybackPolicy() == "wifiOnly") {
                message = "Oglądanie jest ustawione na Tylko Wi-Fi. Zmienisz to w Ustawienia → Sieć i zużycie danych."
                return
            }
            requestMeteredPlayback(entry, account)
            return
        }
        if (
            account != null &&
            !allowMetered &&
            !meteredPlaybackAllowed &&
            entry.section != Section.LIVE &&
            settings.bool("mobileEstimate") &&
            NetworkDataPolicy.needsConsent(
                entry.url,
                explicitConsent = true,
                allowMetered = false,
                policy = NetworkDataPolicy.isMetered(getApplication())
            )
        ) {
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
            // The rate is read from the version label. An unreadable label gives null and skips
            // this warning.
            val heavyRate = NetworkDataPolicy.gigabytesPerHour(channelVersionLabel(entry))
            // Variants with no readable rate count as 1.0 GB/h. With a 4.5 rate, an unlabelled
            // variant (1.0) qualifies and a 3.2 one does too. The best-ranked one is chosen.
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

        // The consent lasts until a new playback starts without it.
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
                explicitConsent = true,
                allowMetered = false,
                policy = true
            ) &&
            accountNetworkApproval != accountNetworkKey(account) &&
            (lastReleasedAccount != account.sourceKey || SystemClock.elapsedRealtime() - lastReleaseTime >= 8_000)
        ) {
            // Only one account check runs at a time.
            accountCheckJob?.cancel()
            val generationAtStart = generation
            accountCheckJob = viewModelScope.launch {
                checkingAccount = true
                try {
                    val usage = withContext(Dispatchers.IO) {
                        fetchAccountUsage(account)
                    }
                    // If the generation changed during the fetch, the result is dropped and
                    // nothing starts.
                    if (generationAtStart == generation) {
                        accountUsage = usage
                        val active = usage?.active ?: 0
                        // active is above 0 only when usage is non-null.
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
                    // The flag is cleared on success, failure and cancellation.
                    checkingAccount = false
                }
            }
            return
        }
        // A finished non-live title starts again from zero instead of resuming at its end.
        if (account != null && entry.section != Section.LIVE && playbackCompleted(account, entry)) {
            vault.restartPlayback(account, entry)
            if (settings.bool("history")) vault.saveCycle(
                account, entry, vault.cycle(account, entry).copy(completed = false, finishedAtMs = emptyList())
            )
            statsVersion++
        }
        if (account != null && settings.bool("history")) {
            vault.saveSession(LastSession(account.sourceKey, entry))
            statsVersion++
        }
        // Auto fullscreen is decided only when nothing was playing.
        if (playing == null) {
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
            selected = logical ?: entry
        }
        // Dla konta Frog wygasłe konto blokuje odtwarzanie, a adres wynika z bieżącego stanu konta.
        val snapLogical = getUpstreamSnapshot()?.takeIf { account != null && FrogAccess.owns(account) }
        if (account != null && FrogAccess.owns(account) && UpstreamAccess.isExpired(snapLogical)) {
            message = "Konto jest nieaktywne lub wygasło."
            closeDetail()
            return
        }
        var resolved = if (account != null && FrogAccess.owns(account)) {
            UpstreamAccess.resolveEntry(entry, snapLogical)
        } else entry
        // The account, entry and cursor change together. The zap cursor restarts from the new
        // entry.
        playbackAccount = account
        playing = resolved
        zapCursor = null
        playerLocked = false
        val focusLogical = logical?.favouriteKey ?: mediaCanonicalKey(entry)
        // Focus is kept per section, so live and movie focus do not overwrite each other.
        catalogFocus = catalogFocus + (entry.section to focusLogical)
        // The previous channel's guide is cleared before the new one loads.
        programmes = emptyList()
        epgMessage = ""
        if (entry.section == Section.LIVE) loadEpg(entry)
        preparePlaybackEpisodes(account, resolved)
    }

}
