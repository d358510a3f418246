package pl.calmeto.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel

class TvModel(application: Application) : AndroidViewModel(application) {
    /** Jedna pozycja na każdą etykietę wersji: wskazana wersja, potem ostatnio
     *  oglądana na bieżącym koncie, potem najwyżej oceniona. */
    fun distinctVersions(options: List<Entry>, prefer: Entry?): List<Entry> {
        // With fewer than two options there is nothing to merge, so the list is returned as it is,
        // even when empty.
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

    fun channelVersionLabel(entry: Entry): String =
        if (entry.section != Section.LIVE && entry.quality.isNotBlank()) MediaMetadata.qualityLabel(entry.quality)
        else variants().label(entry)

    /** Programy wszystkich kopii kanału łącznie. */
    fun channelNow(entry: Entry, now: Long = System.currentTimeMillis() / 1000): Programme? =
        channelVariants(entry).asSequence()
            .flatMap { (guideData[it.id] ?: emptyList()).asSequence() }
            .firstOrNull { it.isNow(now) }

    fun channelNext(entry: Entry, now: Long = System.currentTimeMillis() / 1000): Programme? =
        channelVariants(entry).asSequence()
            .flatMap { (guideData[it.id] ?: emptyList()).asSequence() }
            .filter { it.start > now }
            .minByOrNull { it.start }

    /** Co gra teraz — albo co się z ładowaniem programu dzieje, bo
     *  "Brak aktualnego programu" znaczy coś innego niż "jeszcze ładujemy". */
    fun channelSummary(entry: Entry): String {
        // Time is in epoch seconds, the unit passed to isNow.
        val now = System.currentTimeMillis() / 1000
        val variants = channelVariants(entry)
        val current = variants.asSequence()
            .flatMap { (guideData[it.id] ?: emptyList()).asSequence() }
            .firstOrNull { it.isNow(now) }
        return when {
            current != null -> "${clock(current.start)}–${clock(current.end)} · ${current.title}"
            // The checks run in order: if any copy is still loading, that wins over an error on
            // another copy.
            variants.any { guideStates[it.id] == "loading" } -> "Pobieranie programu…"
            variants.any { guideStates[it.id] == "error" } -> "Program chwilowo niedostępny"
            // Both "missing" and "ready" mean the guide state is known but nothing is airing now.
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
        play(if (entry.section == Section.LIVE) preferredChannel(entry) else entry, preview = false)
    }

    /** Gdy kanał ma kilka różnych wersji, prosi o wybór zamiast od razu odtwarzać. */
    fun chooseChannelVersion(entry: Entry) {
        val account = source
        val remembered = account?.let {
            vault.channelVersion(it, variants().representative(entry))
        }
        // The remembered key is turned back into a copy and passed as the preferred one, so it
        // wins within its label group.
        val options = if (entry.section == Section.LIVE) distinctVersions(
            channelVariants(entry),
            remembered?.let { key -> channelVariants(entry).firstOrNull { it.favouriteKey == key } }
        ) else listOf(entry)
        // The picker opens only with more than one version and an active account; otherwise the
        // entry plays as given.
        if (options.size > 1 && account != null) {
            channelVersionRequest = ChannelVersionRequest(
                channel = variants().representative(entry),
                options = options,
                account = account
            )
        } else play(entry, preview = false)
    }

    fun selectChannelVersion(option: Entry) {
        val request = channelVersionRequest ?: return
        // A request made for another account, or an option that was never offered, just closes the
        // picker without saving or playing.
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
        // The number comes from the current channel list so the chosen copy plays under the
        // channel's listed number, falling back to the number stored in the request.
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
            // The copy keeps the tapped entry's number, so the channel is shown under the number
            // the user picked.
            return options.minBy { variants().rank(it) }.copy(number = entry.number)
        }
        // W pozostałych przypadkach zapamiętana wersja kanału, a bez niej pierwsza kopia.
        val account = source
        val remembered = account?.let {
            vault.channelVersion(it, variants().representative(entry))
        }
        // If the remembered key matches none of the copies, the first copy is used.
        return options.firstOrNull { it.favouriteKey == remembered }
            ?.copy(number = entry.number)
            ?: options.first().copy(number = entry.number)
    }

    var accountUsage: AccountUsage? by mutableStateOf(null)
        private set
    var accountWarning: AccountWarning? by mutableStateOf(null)
    var checkingAccount: Boolean by mutableStateOf(false)
        private set
    var accountStatusError: String? by mutableStateOf(null)
        private set
    var accountCheckedAt: Long by mutableStateOf(0L)
        private set

    var selected: Entry? by mutableStateOf(null)
        private set
    var episodes: List<Episode>? by mutableStateOf(null)
        internal set
    var detailBusy: Boolean by mutableStateOf(false)
        private set
    var playing: Entry? by mutableStateOf(null)
        private set
    var playbackAccount: Source? by mutableStateOf(null)
        private set
    var playbackEpisodes: List<Episode>? by mutableStateOf(null)
        private set
    var playbackEpisodesLoading: Boolean by mutableStateOf(false)
        private set
    var playbackEpisodesError: String? by mutableStateOf(null)
        private set
    var playerFullscreen: Boolean by mutableStateOf(false)
}
