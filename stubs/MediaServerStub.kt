// Stand-in for the managed media server (FrogAccess.productionServer), which can't be had here: the Xtream
// player_api.php, the JSON API under /jankes/..., stream URLs, images and an XMLTV guide, served on 127.0.0.1
// from the catalogue in stubs/catalog.json. Written from the app's callers (Repository, ManagedApi,
// DeltaCatalogClient, Descriptions, DeviceReports, PlaybackProblems, AccountPasswordApi, UpstreamAccess,
// AppUpdates, XmlEpg); it answers only what they call.
package stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class MediaServerStub private constructor(data: JSONObject, port: Int, private val pageSize: Int, private val tokenSeconds: Long) {
    /** One body the server received, by path: /jankes/devices/start|event, /jankes/diagnostics, /jankes/account/password
     *  (the user name only), the player_api action jankes_playback_failure (its stream_id), or a stream /live|movie|series/{id}. */
    data class Received(val path: String, val body: JSONObject)
    private class Row(val key: String, val section: String, val id: String, val data: JSONObject?, val rev: Long)
    private class Programme(val start: Long, val stop: Long, val title: String, val description: String)

    // MockWebServer takes request paths as sent: the app joins its base address, which ends in a slash, with paths
    // that start with one, and the JDK's own server reads such a "//path" as a host name.
    private val server: MockWebServer = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = Exchange(request).also(::handle).response
        }
        start(InetAddress.getByName("127.0.0.1"), port)
    }
    val url = "http://127.0.0.1:${server.port}"

    /** The parts of a request and its answer that the handlers use. */
    private class Exchange(request: RecordedRequest) {
        val requestURI: URI = URI("http://stub" + request.path)
        val requestBody = request.body.inputStream()
        val requestHeaders = request.headers
        val response = MockResponse()
        val responseBody = Buffer()
        /**
         * Only the status code is set here and the length is ignored, unlike
         * HttpExchange.sendResponseHeaders in the JDK, where -1 means no body and 0 means a
         * chunked body.
         */
        fun sendResponseHeaders(code: Int, length: Long) { response.setResponseCode(code) }
    }
    private val log = CopyOnWriteArrayList<Received>()
    val received: List<Received> get() = log

    private val account = data.getJSONObject("account")
    val username: String = account.getString("username")
    @Volatile var password: String = account.getString("password"); private set
    private val upstream = data.getJSONObject("upstream")
    private val startedAt = now()
    private val expDate = startedAt + account.optLong("days", 30) * 86_400
    private val tokens = ConcurrentHashMap<String, Long>()
    private val deviceSessions = ConcurrentHashMap<String, String>()
    private val streaming = AtomicInteger()
    private val random = SecureRandom()

    private val categories = JSONObject().apply {
        val given = data.getJSONObject("categories")
        for (section in SECTIONS) put(section, JSONArray(given.getJSONArray(section).let { rows ->
            (0 until rows.length()).map { JSONObject().put("category_id", rows.getJSONArray(it).getString(0)).put("category_name", rows.getJSONArray(it).getString(1)).put("parent_id", 0) }
        }))
    }
    private val channels = data.getJSONArray("live").objs()
    private val movies = data.getJSONArray("movies").objs().associateBy { it.getString("id") }
    private val series = data.getJSONArray("series").objs().associateBy { it.getString("id") }
    private val episodes = series.values.flatMap { s -> s.getJSONObject("seasons").let { seasons -> seasons.keys().asSequence().flatMap { seasons.getJSONArray(it).objs() } } }.map { it.getString("id") }.toSet()
    private val app = data.getJSONObject("app")
    private val apk = "JankesTV ${app.getString("versionName")}\n".repeat(64).toByteArray()

    // The catalogue as rows keyed "SECTION:id" with the revision that last changed them; a deleted row stays as a tombstone.
    private val rows = LinkedHashMap<String, Row>()
    private var revision = 1L

    init {
        channels.forEachIndexed { i, c ->
            put("LIVE", c.getString("id"), JSONObject().put("num", i + 1).put("name", c.getString("name")).put("stream_type", "live")
                .put("stream_id", c.getString("id").toInt()).put("stream_icon", "$url/images/logo-${c.getString("id")}.png")
                .put("epg_channel_id", c.getString("epg")).put("added", "$startedAt").put("category_id", c.getString("category"))
                .put("custom_sid", "").put("tv_archive", 0).put("direct_source", "").put("tv_archive_duration", 0), 1)
        }
        movies.values.forEachIndexed { i, m ->
            put("MOVIES", m.getString("id"), JSONObject().put("num", i + 1).put("name", m.getString("name")).put("stream_type", "movie")
                .put("stream_id", m.getString("id").toInt()).put("stream_icon", "$url/images/poster-${m.getString("id")}.png")
                .put("rating", m.getString("rating")).put("rating_5based", m.getString("rating").toDouble() / 2).put("year", m.getString("year"))
                .put("added", "$startedAt").put("category_id", m.getString("category")).put("container_extension", "mp4")
                .put("custom_sid", "").put("direct_source", ""), 1)
        }
        series.values.forEachIndexed { i, s ->
            put("SERIES", s.getString("id"), JSONObject().put("num", i + 1).put("name", s.getString("name")).put("series_id", s.getString("id").toInt())
                .put("cover", "$url/images/poster-${s.getString("id")}.png").put("plot", s.getString("plot")).put("releaseDate", "${s.getString("year")}-01-01")
                .put("last_modified", "$startedAt").put("rating", s.getString("rating")).put("rating_5based", s.getString("rating").toDouble() / 2)
                .put("backdrop_path", JSONArray(listOf("$url/images/backdrop-${s.getString("id")}.png"))).put("category_id", s.getString("category")), 1)
        }
    }

    private fun put(section: String, id: String, data: JSONObject?, rev: Long) { rows["$section:$id"] = Row("$section:$id", section, id, data, rev) }

    /** Changes one catalogue row (data null deletes it) as a new revision, which the delta sync then picks up. */
    @Synchronized fun change(section: String, id: String, data: JSONObject?) = put(section, id, data, ++revision)

    fun stop() = server.shutdown()

    private fun handle(ex: Exchange) = try {
        // Repeated slashes count as one, as on the usual web servers (the app joins its base address, which ends in
        // a slash, with paths that start with one).
        val path = ex.requestURI.rawPath.replace(Regex("/+"), "/")
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        when {
            path == "/player_api.php" -> xtream(ex, query)
            path == "/xmltv.php" -> if (query["username"] == username && query["password"] == password) reply(ex, 200, xmltv(), "application/xml; charset=utf-8") else fail(ex, 401, "authentication_failed")
            path.startsWith("/jankes/") -> jankes(ex, path.removePrefix("/jankes/"), query)
            path.startsWith("/images/") -> image(ex, path.removePrefix("/images/").removeSuffix(".png"))
            else -> stream(ex, path.split('/').drop(1))
        }
    } catch (error: Exception) {
        runCatching { fail(ex, 500, "server_error") }
    }

    // ---- Xtream player_api.php ----

    private fun xtream(ex: Exchange, q: Map<String, String>) {
        val action = q["action"].orEmpty()
        if (q["username"] != username || q["password"] != password) {
            // The login answer of a wrong password is an unauthenticated user_info; other actions are refused.
            return if (action.isEmpty() || action == "jankes_account_status") reply(ex, 200, JSONObject().put("user_info", JSONObject().put("auth", 0)))
            else fail(ex, 401, "authentication_failed")
        }
        when (action) {
            "", "jankes_account_status" -> reply(ex, 200, login())
            "get_live_categories" -> reply(ex, 200, categories.getJSONArray("LIVE"))
            "get_vod_categories" -> reply(ex, 200, categories.getJSONArray("MOVIES"))
            "get_series_categories" -> reply(ex, 200, categories.getJSONArray("SERIES"))
            "get_live_streams" -> reply(ex, 200, list("LIVE"))
            "get_vod_streams" -> reply(ex, 200, list("MOVIES"))
            "get_series" -> reply(ex, 200, list("SERIES"))
            // The app names the movie id parameter with a hidden literal, so a nameless parameter is taken too.
            "get_vod_info" -> movies[q["vod_id"] ?: q[""]]?.let { reply(ex, 200, vodInfo(it)) } ?: fail(ex, 404, "not_found")
            "get_series_info" -> series[q["series_id"]]?.let { reply(ex, 200, seriesInfo(it)) } ?: fail(ex, 404, "not_found")
            "get_simple_data_table" -> reply(ex, 200, JSONObject().put("epg_listings", JSONArray(
                channels.firstOrNull { it.getString("id") == q["stream_id"] }?.let { c -> programmes(c).mapIndexed { i, p -> listing(c, i, p) } }.orEmpty())))
            "jankes_playback_failure" -> {
                val id = q["stream_id"].orEmpty()
                log += Received("jankes_playback_failure", JSONObject().put("stream_id", id))
                // A catalogue reload helps only when the failed title is no longer in the catalogue.
                val known = synchronized(this) { rows.values.any { it.id == id && it.data != null } } || id.removePrefix("episode-") in episodes
                reply(ex, 200, JSONObject().put("reload_catalog", !known))
            }
            else -> fail(ex, 404, "unknown_action")
        }
    }

    private fun login() = JSONObject()
        .put("user_info", JSONObject().put("username", username).put("password", password).put("message", "").put("auth", 1)
            .put("status", if (expDate > now()) "Active" else "Expired").put("exp_date", "$expDate").put("is_trial", "0")
            .put("active_cons", "${streaming.get()}").put("created_at", "$startedAt").put("max_connections", account.optString("max_connections", "1"))
            .put("allowed_output_formats", JSONArray(listOf("m3u8", "ts"))))
        .put("server_info", JSONObject().put("url", "127.0.0.1").put("port", "${server.port}").put("https_port", "")
            .put("server_protocol", "http").put("rtmp_port", "").put("timezone", "UTC").put("timestamp_now", now())
            .put("time_now", time("yyyy-MM-dd HH:mm:ss", now())))

    @Synchronized private fun list(section: String) = JSONArray(rows.values.filter { it.section == section }.mapNotNull { it.data })

    private fun vodInfo(m: JSONObject): JSONObject {
        val id = m.getString("id")
        val seconds = m.getLong("duration")
        return JSONObject()
            .put("info", JSONObject().put("name", m.getString("name")).put("movie_image", "$url/images/poster-$id.png").put("plot", m.getString("plot"))
                .put("releasedate", "${m.getString("year")}-01-01").put("rating", m.getString("rating")).put("duration_secs", seconds)
                .put("duration", "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60))
                .put("backdrop_path", JSONArray(listOf("$url/images/backdrop-$id.png"))))
            .put("movie_data", JSONObject().put("stream_id", id.toInt()).put("name", m.getString("name")).put("added", "$startedAt")
                .put("category_id", m.getString("category")).put("container_extension", "mp4").put("custom_sid", "").put("direct_source", ""))
    }

    private fun seriesInfo(s: JSONObject): JSONObject {
        val id = s.getString("id")
        val seasons = s.getJSONObject("seasons")
        val numbers = seasons.keys().asSequence().toList()
        return JSONObject()
            .put("seasons", JSONArray(numbers.map { n -> JSONObject().put("season_number", n.toInt()).put("name", "Sezon $n").put("episode_count", seasons.getJSONArray(n).length()).put("cover", "$url/images/poster-$id.png") }))
            .put("info", JSONObject().put("name", s.getString("name")).put("cover", "$url/images/poster-$id.png").put("plot", s.getString("plot"))
                .put("releaseDate", "${s.getString("year")}-01-01").put("rating", s.getString("rating")).put("category_id", s.getString("category"))
                .put("backdrop_path", JSONArray(listOf("$url/images/backdrop-$id.png"))))
            .put("episodes", JSONObject().apply {
                for (n in numbers) put(n, JSONArray(seasons.getJSONArray(n).objs().mapIndexed { i, e ->
                    JSONObject().put("id", e.getString("id")).put("", e.getString("id")).put("episode_num", i + 1).put("title", e.getString("title")).put("container_extension", "mp4")
                        .put("season", n.toInt()).put("direct_source", "")
                        .put("info", JSONObject().put("duration_secs", e.getLong("duration")).put("movie_image", "$url/images/poster-$id.png"))
                }))
            })
    }

    // ---- guide: each channel's titles repeat hour by hour from yesterday 00:00 UTC for three days ----

    private fun programmes(c: JSONObject): List<Programme> {
        val guide = c.getJSONArray("guide")
        val first = now() / 86_400 * 86_400 - 86_400
        return (0 until 72).map { i -> guide.getJSONArray(i % guide.length()).let { Programme(first + i * 3600L, first + (i + 1) * 3600L, it.getString(0), it.getString(1)) } }
    }

    private fun listing(c: JSONObject, index: Int, p: Programme): JSONObject {
        val b64 = { text: String -> Base64.getEncoder().encodeToString(text.toByteArray()) }
        return JSONObject().put("id", "${c.getString("id")}-$index").put("epg_id", c.getString("id")).put("title", b64(p.title)).put("lang", "pl")
            .put("start", time("yyyy-MM-dd HH:mm:ss", p.start)).put("end", time("yyyy-MM-dd HH:mm:ss", p.stop)).put("description", b64(p.description))
            .put("channel_id", c.getString("epg")).put("start_timestamp", "${p.start}").put("stop_timestamp", "${p.stop}")
            .put("now_playing", if (now() in p.start until p.stop) 1 else 0).put("has_archive", 0)
    }

    private fun xmltv() = buildString {
        val esc = { text: String -> text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") }
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"media-server-stub\">\n")
        for (c in channels) append("<channel id=\"${esc(c.getString("epg"))}\"><display-name>${esc(c.getString("name"))}</display-name><icon src=\"$url/images/logo-${c.getString("id")}.png\"/></channel>\n")
        for (c in channels) for (p in programmes(c)) append("<programme start=\"${time("yyyyMMddHHmmss Z", p.start)}\" stop=\"${time("yyyyMMddHHmmss Z", p.stop)}\" channel=\"${esc(c.getString("epg"))}\">" +
            "<title lang=\"pl\">${esc(p.title)}</title><desc lang=\"pl\">${esc(p.description)}</desc></programme>\n")
        append("</tv>\n")
    }

    // ---- JSON API under /jankes ----

    private fun jankes(ex: Exchange, path: String, q: Map<String, String>) {
        val body = ex.requestBody.readBytes().let { if (it.isEmpty()) JSONObject() else JSONObject(String(it)) }
        when (path) {
            "account/session" ->
                if (body.optString("username") != username || body.optString("password") != password) fail(ex, 401, "authentication_failed")
                else {
                    val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
                    tokens[token] = System.currentTimeMillis() + tokenSeconds * 1000
                    reply(ex, 200, JSONObject().put("token", token).put("expires_in", tokenSeconds))
                }
            "account/capabilities" -> reply(ex, 200, JSONObject().put("catalog_delta_v1", true).put("device_reports_v1", true)
                .put("diagnostics_v1", true).put("password_change", true))
            "account/check" -> if (body.optString("username") == username && body.optString("password") == password) reply(ex, 200, JSONObject().put("authenticated", true))
                else reply(ex, 401, JSONObject().put("authenticated", false).put("error", "authentication_failed"))
            "account/password" -> changePassword(ex, body)
            "app/manifest" -> reply(ex, 200, JSONObject().put("package", "pl.calmeto.app").put("versionCode", app.getLong("versionCode"))
                .put("versionName", app.getString("versionName")).put("size", apk.size).put("minSdk", app.getInt("minSdk"))
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
                .put("path", "/jankes/app/JankesTV-${app.getLong("versionCode")}.apk").put("notes", app.getJSONArray("notes")))
            "app/JankesTV-${app.getLong("versionCode")}.apk" -> reply(ex, 200, apk, "application/vnd.android.package-archive")
            else -> if (!authorised(ex)) fail(ex, 401, "authentication_failed") else when (path) {
                "account/upstreams" -> reply(ex, 200, JSONObject().put("active", true).put("exp_date", expDate).put("base_id", 2_000_000_000L)
                    .put("primary", JSONObject().put("server", url).put("username", upstream.getString("username"))
                        .put("password", upstream.getString("password")).put("exp_date", expDate).put("active", true)))
                "catalog/v1/manifest" -> manifest(ex, q)
                "catalog/v1/snapshot", "catalog/v1/changes" -> page(ex, path.substringAfterLast('/'), q)
                "catalog/v1/descriptions" -> descriptions(ex, q["since"]?.toLongOrNull() ?: 0L)
                "devices/start" -> {
                    val session = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
                    deviceSessions[session] = body.optString("installation")
                    log += Received("/jankes/$path", body)
                    reply(ex, 200, JSONObject().put("session", session))
                }
                "devices/event" -> if (deviceSessions[body.optString("session")] != body.optString("installation")) fail(ex, 404, "unknown_session")
                    else { log += Received("/jankes/$path", body); reply(ex, 200, JSONObject().put("ok", true)) }
                "diagnostics" -> { log += Received("/jankes/$path", body); reply(ex, 200, JSONObject().put("accepted", body.optJSONArray("items")?.length() ?: 0)) }
                // The devices that reported, each with its name from its last start and the state of its last event.
                "devices" -> reply(ex, 200, JSONObject().put("devices", JSONArray(log.filter { it.path.startsWith("/jankes/devices/") }
                    .groupBy { it.body.optString("installation") }.map { (installation, reports) ->
                        val named = reports.last { it.path.endsWith("/start") }.body
                        JSONObject().put("installation", installation).put("device_name", named.optString("name")).put("kind", named.optString("kind"))
                            .put("reported_state", reports.last().body.optString("state", "stopped")).put("evidence", "recent_report")
                            .put("age_seconds", 0).put("same_observed_ip", true)
                    })))
                else -> fail(ex, 404, "not_found")
            }
        }
    }

    private fun authorised(ex: Exchange): Boolean {
        val token = ex.requestHeaders["Authorization"]?.removePrefix("Bearer ") ?: return false
        val until = tokens[token] ?: return false
        return (until > System.currentTimeMillis()).also { if (!it) tokens.remove(token) }
    }

    private fun changePassword(ex: Exchange, body: JSONObject) {
        val next = body.optString("new_password")
        when {
            body.optString("username") != username || body.optString("current_password") != password -> fail(ex, 401, "authentication_failed")
            next.isBlank() || next.codePointCount(0, next.length) !in 15..128 -> fail(ex, 400, "invalid_new_password")
            next == password -> fail(ex, 400, "password_unchanged")
            else -> {
                password = next
                // Sessions opened with the old password end with it.
                tokens.clear()
                log += Received("/jankes/account/password", JSONObject().put("username", username))
                reply(ex, 200, JSONObject().put("changed", true))
            }
        }
    }

    @Synchronized private fun manifest(ex: Exchange, q: Map<String, String>) {
        val etag = "\"r$revision\""
        if (ex.requestHeaders["If-None-Match"] == etag) return reply(ex, 304, ByteArray(0))
        val since = q["since"]?.toLongOrNull()
        val sections = JSONObject()
        for (section in SECTIONS) {
            val mine = rows.values.filter { it.section == section }
            sections.put(section, JSONObject().put("revision", mine.maxOfOrNull { it.rev } ?: 0).put("rows", mine.count { it.data != null }).apply {
                val changed = mine.filter { since != null && it.rev > since }
                if (since != null) put("changes", changed.size).put("bytes", changed.sumOf { row(it).toString().toByteArray().size })
            })
        }
        ex.response.setHeader("ETag", etag)
        reply(ex, 200, JSONObject().put("revision", revision).put("categories", categories).put("sections", sections))
    }

    // A page of the snapshot (live rows by key) or of the changes since a revision (rows and tombstones by revision);
    // the cursor names the mode, the base revision and the offset of the next page.
    @Synchronized private fun page(ex: Exchange, mode: String, q: Map<String, String>) {
        val cursor = q["cursor"]?.split('-')
        if (cursor != null && (cursor.size != 3 || cursor[0] != mode)) return fail(ex, 400, "bad_cursor")
        val since = cursor?.get(1)?.toLongOrNull() ?: q["since"]?.toLongOrNull() ?: 0L
        if (since < 0 || since > revision) return fail(ex, 409, "reset_required")
        val offset = cursor?.get(2)?.toIntOrNull() ?: 0
        val all = if (mode == "snapshot") rows.values.filter { it.data != null }.sortedBy { it.key }
            else rows.values.filter { it.rev > since }.sortedWith(compareBy({ it.rev }, { it.key }))
        val json = JSONObject().put("revision", revision).put("rows", JSONArray(all.drop(offset).take(pageSize).map(::row)))
        if (offset + pageSize < all.size) json.put("next", "$mode-$since-${offset + pageSize}")
        reply(ex, 200, json)
    }

    // The section field comes last: the app recognises a stored row's section by how it ends.
    private fun row(r: Row) = if (r.data == null) JSONObject().put("key", r.key).put("deleted", true)
        else JSONObject().put("key", r.key).put("id", r.id).put("data", r.data).put("section", r.section)

    // Movie ("m:") and series ("s:") texts, all stamped with the server's start, sent once past the caller's watermark.
    private fun descriptions(ex: Exchange, since: Long) {
        val items = JSONObject()
        if (since < startedAt) {
            for (m in movies.values) items.put("m:${m.getString("id")}", describe(m, m.getLong("duration")))
            for (s in series.values) items.put("s:${s.getString("id")}", describe(s, 0))
        }
        reply(ex, 200, JSONObject().put("items", items).put("now", now()))
    }

    private fun describe(item: JSONObject, seconds: Long) = JSONObject().put("p", item.getString("plot"))
        .put("b", "$url/images/backdrop-${item.getString("id")}.png").put("d", seconds).put("y", item.getString("year")).put("r", item.getString("rating"))

    // ---- streams and images ----

    // /live|movie|series/{user}/{pass}/{id}.{ext}: .m3u8 gives a short HLS playlist of {id}/{n}.ts segments, anything
    // else an MPEG-TS stream (a long one for live). The account and its upstream (see account/upstreams) may play.
    private fun stream(ex: Exchange, parts: List<String>) {
        if (parts.size !in 4..5 || parts[0] !in setOf("live", "movie", "series")) return fail(ex, 404, "not_found")
        val (kind, user, pass) = parts
        val allowed = user == username && pass == password || user == upstream.getString("username") && pass == upstream.getString("password")
        if (!allowed) return fail(ex, 401, "authentication_failed")
        val id = parts[3].substringBefore('.')
        val known = when (kind) {
            "live" -> synchronized(this) { rows["LIVE:$id"]?.data != null }
            "movie" -> synchronized(this) { rows["MOVIES:$id"]?.data != null }
            else -> id in episodes
        }
        if (!known) return fail(ex, 404, "not_found")
        log += Received("/$kind/$id", JSONObject().put("file", parts.last()))
        streaming.incrementAndGet()
        try {
            if (parts.size == 4 && parts[3].endsWith(".m3u8")) {
                // Live playlists slide with the clock in 4 s segments, each one a discontinuity (as a channel that
                // switches its source does), so the discontinuity sequence slides with them; movies and episodes are
                // three segments long.
                val sequence = if (kind == "live") now() / 4 else 0
                reply(ex, 200, buildString {
                    append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:$sequence\n")
                    append(if (kind != "live") "#EXT-X-PLAYLIST-TYPE:VOD\n" else "#EXT-X-DISCONTINUITY-SEQUENCE:$sequence\n")
                    for (n in sequence until sequence + 3) append(if (kind == "live") "#EXT-X-DISCONTINUITY\n" else "").append("#EXTINF:4.0,\n$id/$n.ts\n")
                    if (kind != "live") append("#EXT-X-ENDLIST\n")
                }, "application/vnd.apple.mpegurl")
            } else {
                reply(ex, 200, ts(if (parts.size == 5) 8 else if (kind == "live") 1_000 else 200, parts.getOrNull(4)?.substringBefore('.')?.toLongOrNull() ?: 0), "video/mp2t")
                // A live stream (about 8 min) comes chunked and slowly, so that it plays on as live TV does.
                if (parts.size == 4 && kind == "live") ex.response.setChunkedBody(ex.responseBody, 188 * 8).throttleBody(188L * 8, 100, TimeUnit.MILLISECONDS)
            }
        } finally {
            streaming.decrementAndGet()
        }
    }

    // PAT, PMT (one ID3 timed-metadata stream on PID 0x100, which players take without a decoder) and one empty ID3 tag
    // each half second, in packets of one PES each, timed from the segment number.
    private fun ts(packets: Int, segment: Long): ByteArray {
        val out = ByteArrayOutputStream()
        fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
        fun packet(pid: Int, start: Boolean, counter: Int, payload: ByteArray) = out.write(ByteArray(188) { 0xFF.toByte() }.also {
            bytes(0x47, (if (start) 0x40 else 0) or (pid shr 8), pid and 0xFF, 0x10 or (counter and 15)).copyInto(it)
            payload.copyInto(it, 4)
        })
        fun section(table: Int, body: ByteArray): ByteArray {
            val section = bytes(table, 0xB0 or ((body.size + 4) shr 8), (body.size + 4) and 0xFF) + body
            var crc = -1
            for (b in section) { crc = crc xor ((b.toInt() and 0xFF) shl 24); repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 } }
            return bytes(0) + section + bytes(crc ushr 24, crc ushr 16 and 0xFF, crc ushr 8 and 0xFF, crc and 0xFF)
        }
        packet(0, true, 0, section(0x00, bytes(0, 1, 0xC1, 0, 0, 0, 1, 0xF0, 0x00)))
        packet(0x1000, true, 0, section(0x02, bytes(0, 1, 0xC1, 0, 0, 0xE1, 0x00, 0xF0, 0x00, 0x15, 0xE1, 0x00, 0xF0, 0x00)))
        for (i in 0 until packets) {
            val pts = 90_000L * 4 * segment + 45_000L * i
            packet(0x100, true, i, bytes(0, 0, 1, 0xBD, 0, 18, 0x84, 0x80, 5, 0x21 or ((pts shr 29) and 0x0E).toInt(), (pts shr 22 and 0xFF).toInt(),
                ((pts shr 14 and 0xFE) or 1).toInt(), (pts shr 7 and 0xFF).toInt(), ((pts shl 1 and 0xFE) or 1).toInt(), 'I'.code, 'D'.code, '3'.code, 4, 0, 0, 0, 0, 0, 0))
        }
        return out.toByteArray()
    }

    // logo-{id} (16:9), poster-{id} (2:3) and backdrop-{id} (16:9): a colour taken from the name, with a lighter inner frame.
    private fun image(ex: Exchange, name: String) {
        if (!name.matches(Regex("(logo|poster|backdrop)-[0-9]+"))) return fail(ex, 404, "not_found")
        val (width, height) = when (name.substringBefore('-')) { "logo" -> 160 to 90; "poster" -> 200 to 300; else -> 320 to 180 }
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val colour = Color.getHSBColor((name.hashCode() and 0xFFFF) / 65_535f, 0.55f, 0.65f)
        image.createGraphics().apply {
            color = colour; fillRect(0, 0, width, height)
            color = colour.brighter(); fillRect(width / 8, height / 8, width * 3 / 4, height * 3 / 4)
            dispose()
        }
        reply(ex, 200, ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray(), "image/png")
    }

    private fun fail(ex: Exchange, code: Int, error: String) = reply(ex, code, JSONObject().put("error", error))

    private fun reply(ex: Exchange, code: Int, body: Any, type: String = "application/json; charset=utf-8") {
        val bytes = body as? ByteArray ?: body.toString().toByteArray()
        ex.response.setHeader("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        ex.response.setBody(ex.responseBody)
    }

    companion object {
        private val SECTIONS = listOf("LIVE", "MOVIES", "SERIES")
        private fun now() = System.currentTimeMillis() / 1000
        private fun time(pattern: String, seconds: Long) = SimpleDateFormat(pattern, Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(seconds * 1000))
        private fun JSONArray.objs() = (0 until length()).map { getJSONObject(it) }

        /** Starts the stand-in on 127.0.0.1:[port] (0 = any free port), serving [data]; catalogue pages hold [pageSize] rows. */
        fun start(port: Int = 0, data: File = File("stubs/catalog.json"), pageSize: Int = 5, tokenSeconds: Long = 3600) =
            MediaServerStub(JSONObject(data.readText()), port, pageSize, tokenSeconds)

        @JvmStatic fun main(args: Array<String>) {
            val stub = start(args.getOrNull(0)?.toInt() ?: 8080)
            println("Media server stand-in on ${stub.url} (user ${stub.username}, password ${stub.password}); Ctrl+C stops it.")
            Thread.currentThread().join()
        }
    }
}
