/*
 * Wraps a private SharedPreferences store with typed getters and setters, and runs one-time
 * migrations when constructed. Every setter increments a Compose-backed int state, and every
 * getter reads that state first, so composables that read a setting recompose after any write made
 * through this class. If a stored value has a different type than requested, the getter returns
 * the default instead. export writes every entry except "interface" as indented JSON, and restore
 * writes back only whitelisted keys whose values are Boolean, Int or String.
 */
package pl.calmeto.app

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import org.json.JSONObject

class AppSettings(context: Context) {
    private val prefs = context.getSharedPreferences("jankes_settings", Context.MODE_PRIVATE)
    // One-time migrations, each guarded by its own flag
    init {
        // The flag goes into the same editor as the changes, so they are saved together. Only
        // movie and series sorts that are "default" or unset become "shuffle"; explicit choices
        // stay.
        if (!prefs.getBoolean("discovery-order-v1", false)) {
            val editor = prefs.edit().putBoolean("discovery-order-v1", true)
            listOf(Section.MOVIES, Section.SERIES).forEach { section ->
                val key = "sort-${section.name}"
                if (runCatching { prefs.getString(key, "default") }.getOrDefault("default") == "default") editor.putString(key, "shuffle")
            }
            editor.apply()
        }
        if (!prefs.getBoolean("polish-subtitle-editions-v1", false)) {
            val editor = prefs.edit().putBoolean("polish-subtitle-editions-v1", true)
            // Any edition value except "hide", including an unset one, becomes "polish", while the
            // subtitle language is set to "pl" in every case.
            if (runCatching { prefs.getString("subtitleEditions", "") }.getOrDefault("") != "hide") editor.putString("subtitleEditions", "polish")
            editor.putString("subtitleLanguage", "pl").apply()
        }
        if (!prefs.getBoolean("readable-tv-cards-v1", false)) {
            val editor = prefs.edit().putBoolean("readable-tv-cards-v1", true)
            // Only column counts of 5, 6 or 7 are reset to "auto"; for example "4" stays as it is.
            if (runCatching { prefs.getString("tv-movie-columns", "auto") }.getOrDefault("auto") in setOf("5", "6", "7")) editor.putString("tv-movie-columns", "auto")
            editor.apply()
        }
    }
    private val versionState = mutableIntStateOf(0)
    // Bumped on every write; reading it lets Compose observe settings changes
    var version: Int
        get() = versionState.intValue
        private set(value) { versionState.intValue = value }
    /**
     * Reading version before the preference registers a snapshot read, so a later put that bumps
     * it makes the caller recompose.
     */
    fun string(key: String, default: String = ""): String = try { version; prefs.getString(key, default) ?: default } catch (_: ClassCastException) { default }
    fun bool(key: String, default: Boolean = true): Boolean = try { version; prefs.getBoolean(key, default) } catch (_: ClassCastException) { default }
    fun number(key: String, default: Int): Int = try { version; prefs.getInt(key, default) } catch (_: ClassCastException) { default }
    /**
     * apply() updates the in-memory values right away, so a recomposition caused by the version
     * bump already reads the new value.
     */
    fun put(key: String, value: String) { prefs.edit().putString(key, value).apply(); version += 1 }
    fun put(key: String, value: Boolean) { prefs.edit().putBoolean(key, value).apply(); version += 1 }
    fun put(key: String, value: Int) { prefs.edit().putInt(key, value).apply(); version += 1 }

    fun export(): String = JSONObject(prefs.all.filterKeys { it != "interface" }).toString(2)

    fun restore(text: String) {
        // Malformed text makes JSONObject throw before anything is written.
        val values = JSONObject(text)
        val accepted = setOf(
            "theme", "autoOff", "mobileLimitGb", "cellularLightVersion", "accent", "font", "start", "clock",
            "clockSize", "animation", "playerLogo", "playerTitle", "history", "resume", "nextEpisode",
            "audioLanguage", "preferSoftwareAudio", "subtitleLanguage", "subtitles", "subtitleSize",
            "buffer", "quality", "aspect", "keepScreen", "seek", "gestures", "sleep", "lead", "epgOffset",
            "wifiOnly", "downloadConcurrent", "sort-LIVE", "sort-MOVIES", "sort-SERIES", "autoFullscreen",
            "downloadLocation", "askMeteredPlayback", "mobilePlaybackPolicy", "singleConnection",
            "warnAccountInUse", "mobileQuality", "backgroundPlayback", "setupVersion", "tv-movie-columns", "tv-channel-columns", "channel-layout", "mobileEstimate"
        ) + setOf("subtitleEditions")
        // Each accepted key is written by its own put, so version rises once per key. Numbers that
        // do not parse to Int, such as 1.5, are skipped.
        values.keys().forEach { key ->
            if (key !in accepted) return@forEach
            when (val value = values.get(key)) {
                is Boolean -> put(key, value)
                is Int -> put(key, value)
                is String -> put(key, value)
            }
        }
    }
}
