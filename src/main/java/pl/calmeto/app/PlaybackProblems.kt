/*
 * Keeps a bounded, newest-first log of playback failures as a JSON array in private shared
 * preferences, and uploads the unsent entries to a diagnostics endpoint. record pulls the Media3
 * error name, a formatted detail and any HTTP response code from the exception, then hands them to
 * note. note adds device, app and network context, puts the entry first, trims the log to MAX and
 * fires the recorded callback. send posts unsent entries three at a time with an installation id
 * and a device name. After each call returns, it marks that chunk sent and rewrites the whole
 * array.
 */
package pl.calmeto.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Lokalny dziennik problemów odtwarzania. Przechowuje ostatnie wpisy
 * i wysyła niewysłane partiami do /jankes/diagnostics, oznaczając je jako wysłane.
 */
class PlaybackProblems(private val context: Context) {
    /**
     * Parsed view of one stored entry; raw keeps the stored object itself, so send can flip its
     * flag and save it without dropping fields such as http or device.
     */
    data class Problem(
        val at: Long,
        val title: String,
        val version: String,
        val detail: String,
        val code: String,
        val sent: Boolean,
        val raw: JSONObject,
    )

    private val prefs: SharedPreferences =
        context.getSharedPreferences("playback_problems", Context.MODE_PRIVATE)

    /**
     * Unparseable stored text yields an empty list instead of throwing; missing fields fall back
     * to 0, "" or false.
     */
    fun all(): List<Problem> = runCatching {
        val list = JSONArray(prefs.getString("items", "[]"))
        (0 until list.length()).map { index ->
            list.getJSONObject(index).let {
                Problem(
                    at = it.optLong("at"),
                    title = it.optString("title"),
                    version = it.optString("version"),
                    detail = it.optString("detail"),
                    code = it.optString("code"),
                    sent = it.optBoolean("sent"),
                    raw = it,
                )
            }
        }
    }.getOrDefault(emptyList())

    fun record(entry: Entry, error: PlaybackException) {
        // Walks the cause chain to the first InvalidResponseCodeException; when there is none,
        // http is stored as an empty string.
        val response =
            generateSequence<Throwable>(error) { it.cause }
                .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
                .firstOrNull()
        note(entry, error.errorCodeName, playbackFormatDetail(error), response?.responseCode?.toString().orEmpty())
    }

    @Synchronized
    fun note(entry: Entry, code: String, detail: String, http: String = "") {
        val settings = AppSettings(context)
        val item = JSONObject()
            .put("at", System.currentTimeMillis())
            .put("title", entry.displayTitle)
            .put("stream_id", entry.id)
            .put("section", entry.section.name)
            .put("version", entry.quality)
            .put("detail", detail.take(300))
            .put("code", code)
            .put("http", http)
            .put("app", "0.3.67")
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("android", Build.VERSION.RELEASE)
            .put("mode", settings.string("interface"))
            .put(
                "network",
                if (NetworkDataPolicy.isMetered(context)) "komórkowa" else "Wi-Fi/LAN",
            )
            .put("sent", false)
        // The new item goes first, so with 20 entries stored the list grows to 21 and the oldest
        // one is cut off.
        save((listOf(item) + all().map { it.raw }).take(MAX))
        // The listener runs on the recording thread while the instance lock is still held.
        recorded?.invoke()
    }

    /** Zwraca liczbę nadających się do wysyłki wpisów, które właśnie wysłano. */
    @Synchronized
    fun send(account: Source, api: ManagedApi): Int {
        // filter keeps these same objects, so setting sent on chunk items changes current, and
        // saving current stores the flag.
        val current = all().map { it.raw }
        val pending =
            current
                .filter { !it.optBoolean("sent") }
        var sent = 0
        pending.chunked(3).forEach { chunk ->
            val items =
                JSONArray().apply {
                    // Each item is sent as a copy, so removing sent and replacing at with
                    // formatted text leaves the stored entry untouched. The time is formatted in
                    // the default time zone.
                    chunk.forEach { item ->
                        put(
                            JSONObject(item.toString())
                                .apply { remove("sent") }
                                .put(
                                    "at",
                                    SimpleDateFormat(
                                        "yyyy-MM-dd HH:mm:ss",
                                        Locale.ROOT,
                                    ).format(Date(item.optLong("at"))),
                                ),
                        )
                    }
                }
            api.call(
                account,
                "/jankes/diagnostics",
                JSONObject()
                    .put("installation", installation())
                    .put("device_name", deviceName())
                    .put("items", items),
            )
            // Saving after every chunk keeps earlier chunks marked if a later call throws. For
            // example, 7 pending entries form chunks of 3, 3 and 1; if the second call fails, 3
            // stay marked and the exception leaves send.
            chunk.forEach { it.put("sent", true) }
            sent += chunk.size
            save(current)
        }
        return sent
    }

    /**
     * Creates a random UUID on first use and stores it in a separate preferences file, so later
     * calls return the same id.
     */
    private fun installation(): String {
        val deviceReport =
            context.getSharedPreferences("device-report-v1", Context.MODE_PRIVATE)
        return deviceReport.getString("installation", null)
            ?: UUID.randomUUID().toString().also {
                deviceReport.edit().putString("installation", it).apply()
            }
    }

    /**
     * Falls back to manufacturer and model, and caps the name at 64 characters.
     */
    private fun deviceName() =
        AppSettings(context)
            .string("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}")
            .take(64)

    @Synchronized
    fun clear() {
        // Drops sent and unsent entries alike; all then reads the "[]" default.
        prefs.edit().remove("items").apply()
    }

    private fun save(items: List<JSONObject>) {
        // Rewrites the entire array on every save.
        prefs.edit().putString("items", JSONArray().apply { items.forEach(::put) }.toString()).apply()
    }

    companion object {
        const val MAX = 20

        /** Wywoływane po zapisaniu każdego nowego problemu. */
        @Volatile
        var recorded: (() -> Unit)? = null
    }
}
