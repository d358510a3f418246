/*
 * Sends JSON requests to a source's Jankes account endpoints and parses JSON replies. Each request
 * passes through url, which checks the source and HTTPS, and then through send, which limits the
 * body size. call adds a bearer token from token, which logs in and caches the token, and it
 * retries once with a fresh login after a 401. Capabilities are fetched without a token and cached
 * per address.
 */
package pl.calmeto.app

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ManagedApi {
    /**
     * The cached bearer token and the wall-clock millisecond time after which it is no longer
     * reused.
     */
    data class Auth(val token: String, val until: Long)

    /**
     * Redirects are off, so a 3xx reply comes back as-is and call rejects it as a failure.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build()
    /**
     * Access-ordered map that drops the least recently used login when a fifth is added; it is
     * only touched inside the synchronized token method.
     */
    private val tokens = object : LinkedHashMap<String, Auth>(4, .75f, true) { override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Auth>?) = size > 4 }
    /**
     * Insertion-ordered map; capabilities locks on it and evicts the oldest address once there are
     * more than four.
     */
    private val capabilities = LinkedHashMap<String, JSONObject>()

    /**
     * Combines the source key with stableId of the password, so cached tokens are kept per source
     * and password.
     */
    private fun key(source: Source) = source.sourceKey + stableId(source.password)
    private fun url(source: Source, path: String, query: Map<String, String>): String {
        check(FrogAccess.owns(source)) { "Funkcja jest dostępna dla kont Jankes TV." }
        val base = source.address.toHttpUrl()
        check(base.isHttps || FrogAccess.isLocalTest(source)) { "Ta operacja wymaga HTTPS." }
        // Replaces the whole path and drops any query or fragment already in the address; the
        // parameters are then added with URL encoding.
        val builder = base.newBuilder().encodedPath(path).query(null).fragment(null)
        query.forEach { (k, v) -> builder.addQueryParameter(k, v) }
        return builder.build().toString()
    }

    private fun send(source: Source, path: String, body: JSONObject?, query: Map<String, String>, token: String?, etag: String): ManagedResponse {
        val request = Request.Builder().url(url(source, path, query)).header("User-Agent", "JankesTV")
        token?.let { request.header("Authorization", "Bearer $it") }
        if (etag.isNotBlank()) request.header("If-None-Match", etag)
        if (body != null) request.post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        client.newCall(request.build()).execute().use { response ->
            val bytes = response.peekBody(20L * 1024 * 1024 + 1).bytes()
            check(bytes.size <= 20 * 1024 * 1024) { "Odpowiedź katalogu jest zbyt duża." }
            // An empty body becomes an empty object. Unparseable text on an error status becomes
            // {"error":"http_<code>"}, but on a success status it throws.
            val json = if (bytes.isEmpty()) JSONObject() else runCatching { JSONObject(String(bytes)) }.getOrElse {
                if (!response.isSuccessful) JSONObject().put("error", "http_${response.code}") else throw IllegalStateException("Nieprawidłowa odpowiedź serwera.")
            }
            return ManagedResponse(response.code, json, response.header("ETag").orEmpty())
        }
    }

    @Synchronized
    private fun token(source: Source, force: Boolean = false): String {
        val key = key(source)
        val now = System.currentTimeMillis()
        if (!force) tokens[key]?.takeIf { it.until > now }?.let { return it.token }
        val response = send(source, "/jankes/account/session", JSONObject().put("username", source.username).put("password", source.password), emptyMap(), null, "")
        if (response.status != 200) throw ManagedApiFailure(response.status, response.json.optString("error"))
        val token = response.json.getString("token")
        require(token.length in 32..128)
        // The lifetime is clamped to 60 s through one day and stored 30 s early: expires_in 3600
        // gives until = now + 3,570,000 ms.
        val expires = response.json.getLong("expires_in").coerceIn(60, 86_400)
        tokens[key] = Auth(token, now + (expires - 30) * 1000)
        return token
    }

    fun capabilities(source: Source, force: Boolean = false): JSONObject {
        synchronized(capabilities) {
            val key = source.address
            capabilities[key]?.takeIf { !force }?.let { return it }
            val response = send(source, "/jankes/account/capabilities", null, emptyMap(), null, "")
            // A 404 is accepted, and its body is cached like a 200 reply.
            if (response.status !in setOf(200, 404)) throw ManagedApiFailure(response.status, response.json.optString("error"))
            return response.json.also { capabilities[key] = it; while (capabilities.size > 4) capabilities.remove(capabilities.keys.first()) }
        }
    }

    fun call(source: Source, path: String, data: JSONObject? = null, args: Map<String, String> = emptyMap(), etag: String = ""): ManagedResponse {
        var response = send(source, path, data, args, token(source), etag)
        // A 401 forces a new login and one retry; a second 401 falls through to the failure below.
        if (response.status == 401) response = send(source, path, data, args, token(source, true), etag)
        if (response.status !in setOf(200, 304)) throw ManagedApiFailure(response.status, response.json.optString("error"))
        return response
    }
}
