/*
 * Stores a map of string keys to Long stamps in a private SharedPreferences file; each save
 * replaces the whole stored map.
 */
package pl.calmeto.app

import android.content.Context
import android.content.SharedPreferences

class PrefsRecoveryStamps(context: Context) : RecoveryStamps {
    private val prefs by lazy { context.getSharedPreferences("playback_recovery", Context.MODE_PRIVATE) }
    /**
     * Values that are not Long are skipped.
     */
    override fun load(): Map<String, Long> = prefs.all.mapNotNull { (k, v) -> (v as? Long)?.let { k to it } }.toMap()
    /**
     * Clearing first drops keys missing from stamps.
     */
    override fun save(stamps: Map<String, Long>) { prefs.edit().clear().apply { stamps.forEach { (k, v) -> putLong(k, v) } }.apply() }
}
