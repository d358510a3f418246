package pl.calmeto.app

import java.io.File
import java.io.InputStream
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class Repository(private val diskCache: CatalogDiskCache? = null, private val guideCache: DailyGuideCache? = null, private val detailCache: DetailDiskCache? = null) {
    constructor(deltaClient: DeltaCatalogClient) : this() { this.deltaClient = deltaClient }
    private var deltaClient: DeltaCatalogClient? = null
        get() = field ?: diskCache?.delta
    private val titleIndexes = ConcurrentHashMap<String, TitleVariants>()
    private val cachePrefixes = LinkedHashMap<Source, String>()
    private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS)
        .followSslRedirects(true).build()
    fun titleVariants(source: Source, section: Section) = titleIndexes[cacheKey(source, "titles-${section.name}")]
    private fun indexTitles(source: Source, section: Section, entries: List<Entry>) {
        if (section == Section.LIVE) return
        val key = cacheKey(source, "titles-${section.name}")
        if (titleIndexes[key]?.input !== entries) titleIndexes[key] = keptTitles[key]?.takeIf { it.input === entries } ?: TitleVariants.of(entries).also { keptTitles[key] = it }
    }
    private fun cacheKey(source: Source, id: String): String =
        synchronized(cachePrefixes) { cachePrefixes.getOrPut(source) { source.sourceKey + stableId(source.password) } + id }

    /** Previous rows per section, compared after a refresh to drop stale cached details. */
    private val refreshBaselines = ConcurrentHashMap<String, List<Entry>>()
    fun invalidate(source: Source, retainingDetailsFor: Map<Section, List<Entry>>? = null) {
        diskCache?.invalidate(source)
        if (retainingDetailsFor == null) {
            detailCache?.invalidate(source)
            refreshBaselines.keys.removeAll { it.startsWith(cacheKey(source, "")) }
        } else retainingDetailsFor.forEach { (section, rows) -> refreshBaselines[cacheKey(source, "baseline-${section.name}")] = rows }
        while (refreshBaselines.size > 9) refreshBaselines.keys.firstOrNull()?.let(refreshBaselines::remove)
        synchronized(movies) { movies.clear() }
        synchronized(serials) { serials.clear() }
        titleIndexes.clear()
    }

    private fun reconcileDetails(source: Source, section: Section, rows: List<Entry>) {
        val before = refreshBaselines.remove(cacheKey(source, "baseline-${section.name}")) ?: return
        if (section == Section.LIVE) return
        val now = rows.associateBy { it.id }
        val action = if (section == Section.MOVIES) "get_vod_info" else "get_series_info"
        before.forEach { previous ->
            val updated = now[previous.id]
            val unchanged = updated?.let {
                it.addedAt == previous.addedAt && (section != Section.MOVIES || it.url == previous.url && it.extension == previous.extension)
            } == true
            if (!unchanged) detailCache?.invalidateEntry(source, action, previous.id)
        }
    }

    /** Rebinds rows to the updated source credentials and returns the new catalogue. */
    fun rotatedCatalog(old: Source, updated: Source, rows: Map<Section, List<Entry>>): Map<Section, List<Entry>> {
        deltaClient?.rotate(old, updated)
        invalidate(old)
        return rows.mapValues { (section, entries) ->
            val rebound = entries.map { updated.authorize(it) }
            diskCache?.write(updated, section, rebound)
            indexTitles(updated, section, rebound)
            rebound
        }
    }

    fun cachedDetails(source: Source, entry: Entry) =
        if (entry.section == Section.MOVIES) synchronized(movies) { movies[cacheKey(source, entry.id)] }?.let { it to emptyList<Episode>() } else synchronized(serials) { serials[cacheKey(source, entry.id)] }
    private val movies = LinkedHashMap<String, Entry>()
    private val serials = LinkedHashMap<String, Pair<Entry, List<Episode>>>()

    private fun json(source: Source, action: String = "", vararg args: Pair<String, String>): String {
        val fetch = { download(apiUrl(source, action, *args)) { it.reader().readText() } }
        if (action != "get_vod_info" && action != "get_series_info") return fetch()
        return detailCache?.load(source, action, args.firstOrNull()?.second.orEmpty(), fetch) ?: fetch()
    }

    fun movie(source: Source, entry: Entry): Entry {
        val key = cacheKey(source, entry.id)
        synchronized(movies) { movies[key] }?.let { return it }
        val data = JSONObject(json(source, "get_vod_info", "" to entry.id))
        val info = data.optJSONObject("info") ?: JSONObject()
        val movie = data.optJSONObject("movie_data") ?: JSONObject()
        val plot = info.clean("plot").ifBlank { info.clean("description").ifBlank { entry.plot } }
        val poster = info.clean("movie_image").ifBlank { entry.poster }
        val time = info.mediaDurationMs().takeIf { it > 0L } ?: entry.durationMs
        val backdrop = info.backdrop().ifBlank { movie.backdrop() }.ifBlank { entry.backdrop }
        val enriched = entry.copy(
            url = movie.clean("direct_source").ifBlank { entry.url }, poster = poster, plot = plot,
            year = info.clean("releasedate").take(4).ifBlank { entry.year },
            rating = info.sourceRating() ?: movie.sourceRating() ?: entry.rating, durationMs = time,
            backdrop = backdrop,
        )
        return enriched.withMediaMetadata(movie).withMediaMetadata(info).also { synchronized(movies) { movies[key] = it } }
    }

    fun episodes(source: Source, entry: Entry): List<Episode> = series(source, entry).second
    fun series(source: Source, entry: Entry): Pair<Entry, List<Episode>> {
        val key = cacheKey(source, entry.id)
        synchronized(serials) { serials[key] }?.let { return it }
        val data = JSONObject(json(source, "get_series_info", "series_id" to entry.id))
        val info = data.optJSONObject("info") ?: JSONObject()
        val fullPlot = info.clean("plot").ifBlank { info.clean("description").ifBlank { entry.plot } }
        val cover = info.clean("cover").ifBlank { entry.poster }
        val backdrop = info.backdrop().ifBlank { entry.backdrop }
        val group = entry.copy(
            poster = cover, plot = fullPlot, year = info.clean("releaseDate").take(4).ifBlank { entry.year },
            rating = info.sourceRating() ?: entry.rating, backdrop = backdrop,
        ).withMediaMetadata(info)
        val root = data.optJSONObject("episodes") ?: return group to emptyList()
        val parsed = buildList {
            for (season in root.keys().asSequence().toList()) {
                for (item in root.optJSONArray(season)?.objects().orEmpty()) {
                    val ext = item.clean("container_extension").ifBlank { "" }
                    val episodeId = item.optString("")
                    val seasonNumber = season.toIntOrNull() ?: item.optInt("season", 1)
                    val episodeNumber = item.optInt("episode_num", 1)
                    val requestLabel = item.clean("display_name").ifBlank {
                        group.displayTitle + "" + seasonNumber + "" + episodeNumber
                    }
                    val rawUrl = item.clean("direct_source").ifBlank { streamUrl(source, "series", episodeId, ext) }
                    add(
                        Episode(
                            season = seasonNumber,
                            number = episodeNumber,
                            entry = group.copy(
                                id = "episode-$episodeId",
                                title = item.clean("title").ifBlank { "${entry.title} · Odcinek ${item.optInt("episode_num", 1)}" },
                                url = rawUrl,
                                poster = item.optJSONObject("info")?.clean("movie_image").orEmpty().ifBlank { group.poster },
                                plot = item.optJSONObject("info")?.clean("plot").orEmpty(), extension = ext,
                                parentId = entry.id,
                                rating = item.optJSONObject("info")?.sourceRating(),
                                localizedTitle = requestLabel,
                                durationMs = item.optJSONObject("info")?.mediaDurationMs() ?: 0L,
                            ).withMediaMetadata(item.optJSONObject("info") ?: JSONObject()),
                        ),
                    )
                }
            }
        }.sortedWith(compareBy({ it.season }, { it.number }))
        return (group to parsed).also { result ->
            synchronized(serials) {
                if (parsed.size <= 5_000) {
                    serials[key] = result
                    while (serials.values.sumOf { it.second.size } > 5_000) serials.remove(serials.keys.first())
                }
            }
        }
    }

    fun epg(source: Source, entry: Entry) = searchEpg(source, entry, force = false)

    fun searchEpg(source: Source, entry: Entry, force: Boolean = false): List<Programme> {
        val fetch = { mapOf(entry.id to fetchEpg(source, entry)) }
        val map = guideCache?.load(source, "channel-${entry.id}", force, fetch) ?: fetch()
        return map[entry.id].orEmpty()
    }

    private fun fetchEpg(source: Source, entry: Entry): List<Programme> {
        val request = Request.Builder().url(apiUrl(source, "get_simple_data_table", "stream_id" to entry.id))
            .header("User-Agent", "JankesTV/0.2").build()
        client.newBuilder().callTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build()
            .newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException(response.code.toString())
                return parseEpg(response.body?.string().orEmpty())
            }
    }

    private fun parseEpg(text: String): List<Programme> =
        JSONObject(text).optJSONArray("epg_listings")?.objects().orEmpty().mapNotNull { item ->
            val start = item.optString("start_timestamp").toLongOrNull() ?: return@mapNotNull null
            val stop = item.optString("stop_timestamp").toLongOrNull() ?: item.optString("end_timestamp").toLongOrNull()
            if (stop == null || stop <= start) return@mapNotNull null
            Programme(decode(item.clean("title")), start, stop, decode(item.clean("description")))
        }.sortedBy { it.start }

    fun xmlEpg(url: String) = download(url) { XmlEpg.parse(it) }
    fun xmlEpg(source: Source, force: Boolean = false): Map<String, List<Programme>> {
        val fetch = { xmlEpg(source.epgUrl) }
        return guideCache?.load(source, "xml-${source.epgUrl}", force, fetch) ?: fetch()
    }

    /** Downloads an HTTP(S) URL and hands the body stream to [read]; failures carry user-readable messages. */
    fun <T> download(url: String, read: (InputStream) -> T): T {
        require(url.startsWith("http://") || url.startsWith("https://")) { "Podaj adres HTTP lub HTTPS." }
        client.newCall(Request.Builder().url(url).header("User-Agent", "JankesTV/0.2").build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException(when (response.code) {
                401, 403 -> "Serwer odrzucił dostęp. Sprawdź login, hasło lub ważność listy."
                404 -> "Serwer nie udostępnia tego katalogu lub adres jest nieprawidłowy."
                else -> "Serwer zwrócił błąd HTTP ${response.code}. Spróbuj ponownie."
            })
            return read(requireNotNull(response.body).byteStream())
        }
    }

    fun playlist(source: Source): Playlist =
        download(source.address) { M3uParser.parse(it.reader(), source.address) }

    /** Xtream login check. Any non-authenticated API response is not a valid account. */
    fun authenticate(source: Source): AccountUsage {
        val user = JSONObject(json(source)).optJSONObject("user_info")
            ?: throw IllegalArgumentException("Nieprawidłowy login lub hasło Xtream Codes.")
        if (user.optInt("auth") != 1) throw IllegalArgumentException("Nieprawidłowy login lub hasło Xtream Codes.")
        if (!user.optString("status", "Active").equals("Active", ignoreCase = true)) {
            throw IllegalArgumentException("Konto Xtream jest nieaktywne lub wygasło.")
        }
        return AccountUsage.fromUser(user)
    }

    /** Short live probe of the account status; null on any failure. */
    fun accountUsage(source: Source): AccountUsage? = try {
        val action = if (FrogAccess.owns(source)) "jankes_account_status" else ""
        val request = Request.Builder().url(apiUrl(source, action)).header("User-Agent", "JankesTV/0.2").build()
        client.newBuilder().callTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()
            .newCall(request).execute().use { response ->
                if (!response.isSuccessful) null
                else JSONObject(response.body?.string().orEmpty()).optJSONObject("user_info")?.let { AccountUsage.fromUser(it) }
            }
    } catch (_: Throwable) {
        null
    }

    /** Asks the server whether the catalogue should be reloaded after a playback failure. */
    fun recheckAfterPlaybackFailure(source: Source, entry: Entry): Boolean {
        if (!FrogAccess.owns(source)) return false
        return try {
            JSONObject(json(source, "jankes_playback_failure", "stream_id" to entry.id)).optBoolean("reload_catalog", false)
        } catch (_: Throwable) {
            false
        }
    }

    fun cachedChannels(source: Source): List<Entry>? {
        val rows = deltaClient?.cachedSections(source, setOf(Section.LIVE))?.get(Section.LIVE) ?: diskCache?.read(source, Section.LIVE)
        rows?.let { indexTitles(source, Section.LIVE, it) }
        return rows
    }

    /** Catalogue sections kept by the delta client, if any. */
    fun keptCatalog(source: Source): Map<Section, List<Entry>>? =
        deltaClient?.kept(source)?.onEach { (section, rows) -> indexTitles(source, section, rows) }
    /** Rows currently loaded by the delta catalogue client. */
    fun loadedCatalogRows(): Int = deltaClient?.loadedRows ?: 0

    fun cachedCatalog(source: Source, section: Section): List<Entry>? {
        val rows = deltaClient?.cached(source)?.get(section) ?: diskCache?.read(source, section)
        rows?.let { indexTitles(source, section, it) }
        return rows
    }

    fun catalog(source: Source, section: Section, forceNetwork: Boolean = false): List<Entry> {
        if (!forceNetwork) cachedCatalog(source, section)?.let { return it }
        deltaClient?.sync(source)?.let { all ->
            all.forEach { (kind, rows) -> indexTitles(source, kind, rows) }
            return all.getValue(section)
        }
        return fetchCatalog(source, section).also {
            reconcileDetails(source, section, it)
            diskCache?.write(source, section, it)
            indexTitles(source, section, it)
        }
    }

    private fun fetchCatalog(source: Source, section: Section, previous: List<Entry>? = null): List<Entry> {
        val categoryAction = when (section) {
            Section.LIVE -> "get_live_categories"
            Section.MOVIES -> "get_vod_categories"
            Section.SERIES -> "get_series_categories"
        }
        val dataAction = when (section) {
            Section.LIVE -> "get_live_streams"
            Section.MOVIES -> "get_vod_streams"
            Section.SERIES -> "get_series"
        }
        // Category names are resolved by category id while the streamed rows are decoded.
        val decoder = CatalogDecoder(source, section, JSONArray(json(source, categoryAction)))
        val previousByKey = previous?.associateBy { it.favouriteKey }.orEmpty()
        val result = ArrayList<Entry>()
        download(apiUrl(source, dataAction)) { input ->
            JsonScan(input.reader()).array {
                (JSONTokener(it).nextValue() as? JSONObject)?.let { row ->
                    val fresh = decoder.add(row)
                    result += previousByKey[fresh.favouriteKey]?.takeIf { it == fresh } ?: fresh
                }
            }
        }
        result.trimToSize()
        return result
    }

    /** Reloads every section from the source and refreshes the in-memory indexes. */
    fun refreshCatalog(source: Source, previous: Map<Section, List<Entry>>): Map<Section, List<Entry>> {
        val fresh = when (source.type) {
            SourceType.XTREAM -> deltaClient?.sync(source, true, previous)
                ?: Section.entries.associateWith { fetchCatalog(source, it, previous[it]) }
                    .also { diskCache?.writeComplete(source, it) }
            SourceType.M3U_FILE -> File(source.address).reader().use { M3uParser.parse(it) }
                .let { playlist -> Section.entries.associateWith { section -> playlist.entries.filter { it.section == section } } }
            else -> playlist(source).let { playlist -> Section.entries.associateWith { section -> playlist.entries.filter { it.section == section } } }
        }
        return fresh.also { rows ->
            previous.forEach { (old, list) -> refreshBaselines[cacheKey(source, "baseline-${old.name}")] = list }
            rows.forEach { (section, list) ->
                reconcileDetails(source, section, list)
                indexTitles(source, section, list)
            }
            synchronized(movies) { movies.clear() }
            synchronized(serials) { serials.clear() }
        }
    }

    /** Asks the delta client whether a newer server catalogue exists. */
    fun newerCatalog(source: Source): Long? = if (source.type == SourceType.XTREAM) deltaClient?.newer(source) else null
    fun catalogStatus(source: Source): CatalogStatus? = if (source.type == SourceType.XTREAM) deltaClient?.status(source) else null

    /** Applies a newer server snapshot; returns [previous] itself when no section changed. */
    fun syncCatalog(source: Source, previous: Map<Section, List<Entry>>): Map<Section, List<Entry>>? {
        if (source.type != SourceType.XTREAM) return null
        val all = deltaClient?.sync(source, previous = previous) ?: return null
        if (Section.entries.all { previous[it] === all[it] }) return previous
        return all.also { fresh ->
            previous.forEach { (old, list) -> refreshBaselines[cacheKey(source, "baseline-${old.name}")] = list }
            fresh.forEach { (section, rows) ->
                reconcileDetails(source, section, rows)
                indexTitles(source, section, rows)
            }
            synchronized(movies) { movies.clear() }
            synchronized(serials) { serials.clear() }
        }
    }

    companion object {
        // Title indexes retained for the whole process, keyed like the per-instance ones.
        private val keptTitles = ConcurrentHashMap<String, TitleVariants>()
        /** Decodes a whole catalogue array together with its category rows. */
        internal fun decodeCatalog(source: Source, section: Section, categoryRows: JSONArray, items: JSONArray): List<Entry> {
            val decoder = CatalogDecoder(source, section, categoryRows)
            return items.objects().map(decoder::add)
        }

        fun normaliseServer(address: String): String {
            val parsed = address.trim().toHttpUrl()
            require(parsed.scheme in listOf("http", "https"))
            var path = parsed.encodedPath.trimEnd(*charArrayOf())
            if (path.substringAfterLast('/') in listOf("", "", "")) path = path.substringBeforeLast('/')
            return parsed.newBuilder().encodedPath(path.trimEnd(*charArrayOf()) + "/")
                .query(null).fragment(null).build().toString().trimEnd(*charArrayOf())
        }

        fun apiUrl(source: Source, action: String = "", vararg args: Pair<String, String>): String {
            val builder = (normaliseServer(source.address) + "/player_api.php").toHttpUrl().newBuilder()
                .addQueryParameter("username", source.username)
                .addQueryParameter("password", source.password)
            if (action.isNotEmpty()) builder.addQueryParameter("action", action)
            args.forEach { builder.addQueryParameter(it.first, it.second) }
            return builder.build().toString()
        }

        fun streamUrl(source: Source, kind: String, id: String, extension: String): String =
            (normaliseServer(source.address) + "/").toHttpUrl().newBuilder().addPathSegment(kind)
                .addPathSegment(source.username).addPathSegment(source.password)
                .addPathSegment("$id.$extension").build().toString()

        // Base64 text is decoded only when the result is clean UTF-8 without control characters.
        private fun decode(value: String) = try { String(Base64.getDecoder().decode(value), Charsets.UTF_8).let { if ('\uFFFD' in it || it.any { c -> c < ' ' && c != '\n' && c != '\t' } ) value else it } } catch (_: Throwable) { value }
    }
    /** Decodes the catalogue rows of one section, resolving category names and assigning unique list numbers. */
    class CatalogDecoder(private val source: Source, private val section: Section, categoryRows: JSONArray) {
        private var next = 0
        private val categories = categoryRows.objects().associate { it.optString("category_id") to it.optString("category_name") }
        private val usedNumbers = HashSet<Int>()
        private val kind = if (section == Section.LIVE) "live" else "movie"
        // Stream URL prefix built once, so plain names can be appended without rebuilding the URL.
        private val streamPrefix = runCatching { Repository.streamUrl(source, kind, "", "").removeSuffix("") }.getOrNull()
        private val plainName = Regex("")

        private fun stream(id: String, ext: String): String {
            val name = "$id.$ext"
            return if (streamPrefix != null && plainName.matches(name)) streamPrefix + name else Repository.streamUrl(source, kind, id, ext)
        }

        fun add(item: JSONObject): Entry = build(item, assign(item))

        fun assign(item: JSONObject): Int {
            val index = next++
            val requested = item.optInt("num", index + 1)
            val number = if (requested > 0 && requested !in usedNumbers) requested
                else generateSequence(index + 1) { it + 1 }.first { it !in usedNumbers }
            usedNumbers += number
            return number
        }

        fun build(item: JSONObject, number: Int): Entry {
            val id = item.optString(if (section == Section.SERIES) "series_id" else "stream_id")
            require(id.isNotBlank()) { "Katalog serwera zawiera pozycję bez identyfikatora." }
            val ext = if (section == Section.LIVE) "" else item.optString("container_extension").ifBlank { "" }
            val primaryCategory = categories[item.optString("category_id")].orEmpty().ifBlank { "Pozostałe" }
            // Providers use category_id for normal membership and this optional list for
            // extra memberships.
            val extraCategories = item.optJSONArray("category_ids")?.let { rows ->
                (0 until rows.length()).mapNotNull { categories[rows.optString(it)]?.takeIf { group -> group.isNotBlank() && group != primaryCategory } }
            }.orEmpty().distinct()
            val rawName = item.optString("name", "")
            val added = item.clean("added").toLongOrNull() ?: item.clean("last_modified").toLongOrNull() ?: 0L
            return Entry(
                id, rawName, section,
                if (section == Section.SERIES) "" else item.clean("direct_source").ifBlank { stream(id, ext) },
                primaryCategory, number, item.clean("epg_channel_id"),
                item.clean("stream_icon").ifBlank { item.clean("cover") }, item.clean("plot"),
                item.clean("year").ifBlank { item.clean("releaseDate").take(4) },
                extension = ext, rating = if (section == Section.LIVE) null else item.sourceRating(),
                localizedTitle = item.clean("display_name"),
                // Values with more than ten digits are taken as milliseconds.
                addedAt = if (added > 9_999_999_999L) added / 1000 else added,
                quality = MediaMetadata.quality(item),
                audioLanguages = if (item.optJSONArray("audio_languages") != null) MediaMetadata.languages(item, "audio_languages") else emptyList(),
                subtitleLanguages = if (item.optJSONArray("subtitle_languages") != null) MediaMetadata.languages(item, "subtitle_languages") else emptyList(),
                mediaTags = if (item.optJSONArray("tags") != null) MediaMetadata.strings(item, "tags") else emptyList(),
                subtitlesOnly = MediaMetadata.onlySubtitles(item),
                extraGroups = extraCategories,
                streamNumberText = if (section == Section.LIVE) "" else item.clean("").ifBlank { item.clean("") }
                    .takeIf { it.length in 1..12 && it.all(Char::isDigit) && it.trimStart('0').isNotEmpty() }.orEmpty(),
            )
        }
    }
}
