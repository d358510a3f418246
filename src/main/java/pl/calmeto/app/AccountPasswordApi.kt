/*
 * Changes an account password through blocking JSON HTTP calls to fixed paths under the source's
 * address, and rewrites stream entry URLs so they carry the source's password. Every call goes
 * through request, which gets its URL from endpoint, sends a GET or a JSON POST, and returns the
 * status code with the parsed body. change checks the input locally and posts to "password". If
 * that call fails with an IOException or returns 401, change asks "check" whether the new password
 * already logs in before it reports success or a mapped error.
 */
package pl.calmeto.app

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Changes the password of a Jankes TV account through the backend. A timeout still verifies the
 * newly entered password before reporting the result.
 */
class AccountPasswordApi {
    /**
     * Redirects are not followed, so a 3xx reply comes back as its own status code instead of the
     * call being sent to another URL.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    private fun endpoint(source: Source, path: String): String {
        // Sources that FrogAccess does not own are rejected before any URL is built; HTTP is
        // allowed only when FrogAccess.isLocalTest accepts the source.
        if (!FrogAccess.owns(source)) throw IllegalStateException("Zmiana hasła jest dostępna dla kont Jankes TV.")
        val base = source.address.toHttpUrl()
        if (!(base.isHttps || FrogAccess.isLocalTest(source))) {
            throw IllegalStateException("Zmiana hasła wymaga bezpiecznego połączenia HTTPS.")
        }
        return base.newBuilder().encodedPath("/jankes/account/$path").query(null).fragment(null).build().toString()
    }

    private fun request(source: Source, path: String, body: JSONObject? = null): Pair<Int, JSONObject> {
        val request = Request.Builder().url(endpoint(source, path)).also { builder ->
            body?.let {
                // Without a body the builder stays a GET.
                builder.post(it.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            }
        }.build()
        client.newCall(request).execute().use { response ->
            val bytes = response.peekBody((8 * 1024 + 1).toLong()).bytes()
            check(bytes.size <= 8 * 1024) { "Nieprawidłowa odpowiedź serwera." }
            // A body that is not JSON becomes an empty object, so every optBoolean on it returns
            // false.
            val json = runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.getOrDefault(JSONObject())
            return response.code to json
        }
    }

    fun available(source: Source): Boolean {
        val (code, body) = request(source, "capabilities")
        return code == 200 && body.optBoolean("password_change")
    }

    fun change(source: Source, current: String, newPassword: String) {
        require(current.isNotEmpty()) { "Wpisz obecne hasło." }
        // Length is counted in code points, so a surrogate pair counts once; a password made only
        // of whitespace is also rejected.
        require(newPassword.codePointCount(0, newPassword.length) in 15..128 && newPassword.isNotBlank()) {
            "Nowe hasło musi mieć od 15 do 128 znaków."
        }
        require(current != newPassword) { "Nowe hasło musi różnić się od obecnego." }
        val response = try {
            request(source, "password", JSONObject()
                .put("username", source.username)
                .put("current_password", current)
                .put("new_password", newPassword))
        } catch (error: IOException) {
            // The server may have applied the change before the connection failed, so a successful
            // login with the new password counts as success; any failure of check counts as
            // unconfirmed.
            val confirmed = runCatching { check(source.copy(password = newPassword)) }.getOrDefault(false)
            if (confirmed) return
            throw IllegalStateException(
                "Nie udało się potwierdzić zmiany. Nie zmieniaj wpisanego nowego hasła: spróbuj ponownie lub zaloguj się nim ponownie."
            )
        }
        if (response.first == 200 && response.second.optBoolean("changed")) return
        if (response.first == 401) {
            // A 401 can also mean the password was already changed, so the new password is tried
            // before reporting an error.
            val alreadyChanged = runCatching { check(source.copy(password = newPassword)) }.getOrDefault(false)
            if (alreadyChanged) return
        }
        throw IllegalStateException(when (response.second.optString("error")) {
            "invalid_new_password" -> "Nowe hasło musi mieć od 15 do 128 znaków."
            "password_unchanged" -> "Nowe hasło musi różnić się od obecnego."
            "authentication_failed" -> "Obecne hasło jest nieprawidłowe."
            "credentials_changed_retry_login" -> "Hasło zmieniono na innym urządzeniu. Zaloguj się ponownie."
            "try_later" -> "Zbyt wiele prób lub serwer jest zajęty. Spróbuj za minutę."
            else -> when (response.first) {
                // These statuses are reported as the feature not being offered, but only when the
                // body gives no known error code.
                404, 405, 501 -> "Serwer nie udostępnia jeszcze zmiany hasła."
                else -> "Nie udało się zmienić hasła. Spróbuj ponownie."
            }
        })
    }

    private fun check(source: Source): Boolean {
        val response = request(source, "check", JSONObject()
            .put("username", source.username)
            .put("password", source.password))
        return response.first == 200 && response.second.optBoolean("authenticated")
    }
}

fun Source.authorize(entry: Entry): Entry {
    if (!FrogAccess.owns(this)) return entry
    val url = runCatching { entry.url.toHttpUrl() }.getOrNull() ?: return entry
    val source = address.toHttpUrl()
    val segments = url.pathSegments
    // Only URLs on the same scheme, host and port with four path segments of the form
    // kind/username/x/y are changed.
    return if (url.scheme == source.scheme && url.host == source.host && url.port == source.port &&
        segments.size == 4 && segments[0] in setOf("live", "movie", "series") &&
        segments[1] == username
    ) {
        // Segment 2 is replaced: /live/alice/old/1.ts becomes /live/alice/<password>/1.ts.
        entry.copy(url = url.newBuilder().setPathSegment(2, password).build().toString())
    } else {
        entry
    }
}
