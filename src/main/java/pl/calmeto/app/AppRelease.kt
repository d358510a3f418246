/*
 * Parses one APK release record from JSON. Every getter throws if a required key is missing or has
 * the wrong type, and every require throws IllegalArgumentException, so a caller gets either a
 * fully checked release or an exception.
 */
package pl.calmeto.app

import org.json.JSONObject

data class AppRelease(
    val code: Long,
    val version: String,
    val size: Long,
    val sha256: String,
    val minSdk: Int,
    val path: String,
    val notes: List<String>
) {
    companion object {
        fun decode(value: JSONObject): AppRelease {
            val code = value.getLong("versionCode")
            val version = value.getString("versionName")
            val size = value.getLong("size")
            // Lowercasing first lets uppercase hex pass the lowercase-only pattern below.
            val sha256 = value.getString("sha256").lowercase()
            val path = value.getString("path")
            val minSdk = value.getInt("minSdk")
            require(value.getString("package") == "pl.calmeto.app")
            require(code > 0 && Regex("[0-9]+(?:\\.[0-9]+){1,3}").matches(version))
            require(size in 1L..134217728L && sha256.matches(Regex("[a-f0-9]{64}")) && minSdk in 26..1000)
            // The path must embed the same versionCode; for example, code 42 requires
            // /jankes/app/JankesTV-42.apk.
            require(path == "/jankes/app/JankesTV-$code.apk")
            val notesJson = value.optJSONArray("notes")
            // At most 12 notes, each cut to 300 characters
            val notes = (0 until minOf(notesJson?.length() ?: 0, 12)).map {
                notesJson?.optString(it).orEmpty().take(300)
            }
            return AppRelease(code, version, size, sha256, minSdk, path, notes)
        }
    }
}
