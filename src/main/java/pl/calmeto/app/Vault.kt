/*
 * Keeps the app's persistent data encrypted with AES-GCM under one 256-bit key held in a file. The
 * data covers accounts and the active account, named secrets, per-account favourites, lists,
 * channel order and selection, and per-title playback history. General values go through read and
 * write as Base64 text in the "vault" preferences and are saved with commit. History goes to
 * "vault-history" under a stableId of account key and favourite key, is saved with apply, and is
 * cached decrypted in memory. entryHistory fills that cache on demand and record copies, changes
 * and writes back one title's object, while closeHistory drops only the cache.
 */
package pl.calmeto.app

import android.content.Context
import android.content.SharedPreferences
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Zaszyfrowany magazyn aplikacji: konta, sekrety, ulubione, listy i historia oglądania.
 * Wartości leżą w prywatnych SharedPreferences jako Base64 z AES/GCM; klucz powstaje raz
 * i zostaje w prywatnym katalogu aplikacji. Historia jest trzymana osobno, per konto i tytuł.
 */
class Vault(context: Context) {
    private val app = context.applicationContext
    private val store: SharedPreferences = app.getSharedPreferences("vault", Context.MODE_PRIVATE)
    private val history: SharedPreferences = app.getSharedPreferences("vault-history", Context.MODE_PRIVATE)
    private val key: SecretKey = key(app)
    /** Odszyfrowane wpisy historii otwartego konta. */
    private val memory = ConcurrentHashMap<String, JSONObject>()

    companion object {
        private val random = SecureRandom()

        /** Klucz powstaje przy pierwszym użyciu i zostaje w prywatnym katalogu aplikacji. */
        @Synchronized
        private fun key(context: Context): SecretKey {
            // The companion-level lock stops two Vaults built at once from each generating and
            // writing a different key.
            val file = File(context.noBackupFilesDir, "vault.key")
            // Any length other than 32 bytes, including 0 for a missing file, makes a new key and
            // overwrites the file, after which values sealed with the old key no longer decrypt
            // and read returns null for them.
            val bytes = if (file.length() == 32L) file.readBytes()
            else KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded.also { file.writeBytes(it) }
            return SecretKeySpec(bytes, "AES")
        }
    }

    private fun encryptBytes(plain: ByteArray): ByteArray {
        // Each message gets a fresh random 12-byte IV, since GCM needs a unique IV for every
        // message under one key.
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        // Layout is IV, then ciphertext, then the 16-byte tag, so a 5-byte plaintext gives 12 + 5
        // + 16 = 33 bytes, or 44 Base64 characters.
        return iv + cipher.doFinal(plain)
    }

    private fun decryptBytes(sealed: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The IV is taken back from the first 12 bytes, and doFinal throws if the tag does not
        // match the key or the data.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, 12))
        return cipher.doFinal(sealed, 12, sealed.size - 12)
    }

    fun encrypt(text: String): String = Base64.getEncoder().encodeToString(encryptBytes(text.toByteArray(Charsets.UTF_8)))

    /**
     * The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
     * wrapped text still decodes.
     */
    fun decrypt(text: String): String = String(decryptBytes(Base64.getMimeDecoder().decode(text)), Charsets.UTF_8)

    /** Ramka `gz1:` katalogu, szyfrowana kluczem tego magazynu. */
    val catalogSeal = CatalogSeal({ encryptBytes(this) }, { decryptBytes(this) })

    /**
     * The text goes through catalogSeal into an in-memory buffer, which is returned as a UTF-8
     * string.
     */
    fun sealCatalog(text: String): String =
        ByteArrayOutputStream().also { catalogSeal.write(it) { out -> out.write(text) } }.toString(Charsets.UTF_8.name())

    /** Czyta zarówno ramkę `gz1:`, jak i tekst z [encrypt]. */
    fun openCatalog(text: String): String = catalogSeal.open(text.byteInputStream()) { it.readText() }

    /**
     * A missing key gives null, and so does any decode or decryption failure, since runCatching
     * turns it into null and no exception reaches the caller.
     */
    private fun read(name: String): String? = store.getString(name, null)?.let { runCatching { decrypt(it) }.getOrNull() }

    /**
     * A null value removes the key, and commit writes at once and returns whether the write
     * succeeded, which save chains with &&.
     */
    private fun write(name: String, value: String?): Boolean =
        store.edit().apply { if (value == null) remove(name) else putString(name, encrypt(value)) }.commit()

    // Sekrety

    fun secret(name: String): String? = read("secret.$name")

    fun saveSecret(name: String, value: String) { write("secret.$name", value) }

    // Konta

    private fun sourceJson(source: Source) = JSONObject().put("type", source.type.name).put("address", source.address)
        .put("username", source.username).put("password", source.password).put("epgUrl", source.epgUrl).put("name", source.name)

    /**
     * Optional fields read through optString, so an absent one becomes an empty string, while type
     * and address must be present.
     */
    fun sources(): List<Source> = read("sources")?.let { JSONArray(it).objects() }.orEmpty().map {
        Source(SourceType.valueOf(it.getString("type")), it.getString("address"), it.optString("username"),
            it.optString("password"), it.optString("epgUrl"), it.optString("name"))
    }

    /**
     * The whole account list is stored as one encrypted JSON array and rewritten on every change.
     */
    private fun saveSources(list: List<Source>) = write("sources", JSONArray(list.map(::sourceJson)).toString())

    /** Zapisuje konto (zastępując to o tym samym kluczu) i ustawia je jako aktywne. */
    @Synchronized
    fun save(source: Source): Boolean =
        saveSources(sources().filter { it.sourceKey != source.sourceKey } + source) && write("active", source.sourceKey)

    /** Aktywne konto, o ile nadal jest zapisane. */
    fun load(): Source? = read("active")?.let { active -> sources().firstOrNull { it.sourceKey == active } }

    /** Podmienia zapisane konto na to z hasłem już przyjętym przez serwer. */
    @Synchronized
    fun saveVerifiedPassword(source: Source): Boolean =
        saveSources(sources().map { if (it.sourceKey == source.sourceKey) source else it })

    /**
     * The lock keeps the read-filter-write of the account list from losing another thread's change
     * on this instance.
     */
    @Synchronized
    fun removeSource(source: Source) {
        saveSources(sources().filter { it.sourceKey != source.sourceKey })
        // The active account is cleared only when it is the one being removed.
        if (read("active") == source.sourceKey) write("active", null)
    }

    /** Zapomina aktywne konto; zapisane konta i ich dane zostają. */
    fun clear() { write("active", null) }

    // Ulubione, listy i kolejność kanałów

    private fun scoped(source: Source, name: String) = "$name.${source.sourceKey}"

    /**
     * A missing or unreadable value gives an empty list.
     */
    private fun strings(name: String): List<String> = read(name)?.let { text -> JSONArray(text).let { a -> List(a.length(), a::getString) } }.orEmpty()

    private fun toggled(source: Source) = strings(scoped(source, "favourites")).toSet()

    /** Ulubione to przełączone pozycje razem z tytułami z list (nie kanałowych). */
    fun favourites(source: Source): Set<String> =
        toggled(source) + watchLists(source).filter { !it.channels }.flatMap { it.entries }

    @Synchronized
    fun toggle(source: Source, entry: Entry): Set<String> {
        val current = toggled(source)
        // The key's membership is flipped, so toggling "a" in {a} leaves {}.
        val next = if (entry.favouriteKey in current) current - entry.favouriteKey else current + entry.favouriteKey
        write(scoped(source, "favourites"), JSONArray(next.toList()).toString())
        // The result also includes titles held in non-channel lists, so a title toggled off still
        // counts as a favourite while such a list holds it.
        return favourites(source)
    }

    fun watchLists(source: Source): List<WatchList> = read(scoped(source, "lists"))?.let { JSONArray(it).objects() }.orEmpty().map {
        val keys = it.getJSONArray("entries")
        // Duplicate entry keys collapse into a set, and "channels" defaults to false when absent.
        WatchList(it.getString("id"), it.getString("name"), List(keys.length(), keys::getString).toSet(), it.optBoolean("channels"))
    }

    fun saveWatchLists(source: Source, lists: List<WatchList>) {
        write(scoped(source, "lists"), JSONArray(lists.map {
            JSONObject().put("id", it.id).put("name", it.name).put("entries", JSONArray(it.entries.toList())).put("channels", it.channels)
        }).toString())
    }

    fun channelOrder(source: Source): List<String> = strings(scoped(source, "order"))

    fun saveChannelOrder(source: Source, order: List<String>) { write(scoped(source, "order"), JSONArray(order).toString()) }

    fun activeChannelList(source: Source): String? = read(scoped(source, "channelList"))

    /**
     * A null id removes the stored selection.
     */
    fun saveActiveChannelList(source: Source, id: String?) { write(scoped(source, "channelList"), id) }

    /** Zapamiętana wersja (klucz ulubionych kopii) dla kanału. */
    fun channelVersion(source: Source, channel: Entry): String? = read(scoped(source, "version.${stableId(channel.favouriteKey)}"))

    fun saveChannelVersion(source: Source, channel: Entry, key: String) {
        write(scoped(source, "version.${stableId(channel.favouriteKey)}"), key)
    }

    /**
     * This reads the same "lastChannel.<sourceKey>" name that saveSession writes for live entries.
     */
    fun lastChannel(source: Source): String? = read(scoped(source, "lastChannel"))

    // Historia oglądania

    internal fun lastSession(): LastSession? = read("session")?.let { runCatching { SessionCodec.decode(it) }.getOrNull() }

    /** Zapisuje ostatnią sesję, czas obejrzenia tytułu, a dla odcinka także sesję jego serialu. */
    internal fun saveSession(session: LastSession) {
        // The last session is stored once for the whole app, not per account.
        write("session", SessionCodec.encode(session))
        val entry = session.entry
        record(session.sourceKey, entry.favouriteKey) { put("seen", session.seenAt) }
        if (entry.section == Section.LIVE) write("lastChannel.${session.sourceKey}", entry.favouriteKey)
        // For an episode with a parent id, the session is also kept under the series key built
        // from the section name and parentId, so seriesSession can read it from that series'
        // history.
        if (entry.section == Section.SERIES && entry.parentId.isNotBlank()) {
            record(session.sourceKey, "${Section.SERIES.name}:${entry.parentId}") { put("series", SessionCodec.encode(session)) }
        }
    }

    /**
     * Joining with "|" and hashing through stableId gives each account and title pair its own
     * history name.
     */
    private fun historyKey(sourceKey: String, favouriteKey: String) = stableId("$sourceKey|$favouriteKey")

    private fun entryHistory(sourceKey: String, favouriteKey: String): JSONObject {
        val name = historyKey(sourceKey, favouriteKey)
        // Misses fall back to decrypting the stored value, and unreadable or absent data becomes
        // an empty object that is cached too. putIfAbsent makes racing readers share whichever
        // object was cached first.
        return memory[name] ?: (history.getString(name, null)
            ?.let { runCatching { JSONObject(decrypt(it)) }.getOrNull() } ?: JSONObject()).let { memory.putIfAbsent(name, it) ?: it }
    }

    private fun entryHistory(source: Source, entry: Entry) = entryHistory(source.sourceKey, entry.favouriteKey)

    /**
     * The lock serialises read-change-write, so two recordWatch calls cannot drop each other's
     * seconds.
     */
    @Synchronized
    private fun record(sourceKey: String, favouriteKey: String, change: JSONObject.() -> Unit) {
        val name = historyKey(sourceKey, favouriteKey)
        // The change is applied to a copy made from text, so the object readers already hold is
        // never modified in place.
        val next = JSONObject(entryHistory(sourceKey, favouriteKey).toString()).apply(change)
        memory[name] = next
        // apply saves in the background, but memory already has the new object, so reads in this
        // process see it at once.
        history.edit().putString(name, encrypt(next.toString())).apply()
    }

    private fun record(source: Source, entry: Entry, change: JSONObject.() -> Unit) = record(source.sourceKey, entry.favouriteKey, change)

    /** Wczytuje do pamięci historię pozycji katalogu konta. */
    fun openHistory(source: Source, entries: List<Entry>) = warmHistory(source, entries)

    fun warmHistory(source: Source, entries: Iterable<Entry>) { entries.forEach { entryHistory(source, it) } }

    /**
     * Only the cache is dropped, and stored history is decrypted again on the next read.
     */
    fun closeHistory() = memory.clear()

    fun clearHistory() {
        memory.clear()
        // This wipes stored history for every account, and the line below also forgets the last
        // session.
        history.edit().clear().apply()
        write("session", null)
    }

    /**
     * A title with no record reads as 0.
     */
    fun lastSeen(source: Source, entry: Entry): Long = entryHistory(source, entry).optLong("seen")

    internal fun seriesSession(source: Source, entry: Entry): LastSession? =
        entryHistory(source, entry).optString("series").takeIf { it.isNotEmpty() }?.let { runCatching { SessionCodec.decode(it) }.getOrNull() }

    fun seriesOpened(source: Source, entry: Entry): Long = seriesSession(source, entry)?.seenAt ?: 0L

    fun position(source: Source, entry: Entry): Long = entryHistory(source, entry).optLong("position")

    fun savePosition(source: Source, entry: Entry, position: Long) = record(source, entry) { put("position", position) }

    fun duration(source: Source, entry: Entry): Long = entryHistory(source, entry).optLong("duration")

    fun saveDuration(source: Source, entry: Entry, duration: Long) = record(source, entry) { put("duration", duration) }

    fun watchSeconds(source: Source, entry: Entry): Long = entryHistory(source, entry).optLong("watch")

    fun recordWatch(source: Source, entry: Entry, seconds: Long) = record(source, entry) {
        // Seconds accumulate, so 30 then 15 gives 45, and "seen" moves to the current time.
        put("watch", optLong("watch") + seconds); put("seen", System.currentTimeMillis())
    }

    fun resumePlayed(source: Source, entry: Entry): Long = entryHistory(source, entry).optLong("played")

    fun saveResumePlayed(source: Source, entry: Entry, played: Long) = record(source, entry) { put("played", played) }

    fun playbackFinished(source: Source, entry: Entry): Boolean = entryHistory(source, entry).optBoolean("finished")

    fun finishPlayback(source: Source, entry: Entry) = record(source, entry) { put("finished", true) }

    /** Odtwarzanie od początku: bez pozycji, przebytego czasu i znacznika ukończenia. */
    fun restartPlayback(source: Source, entry: Entry) = record(source, entry) {
        // Duration, watch time, seen time and cycle are kept.
        remove("position"); remove("played"); remove("finished")
    }

    /**
     * With no stored cycle a default WatchCycle is returned, and each range is read as a pair of
     * its first and second numbers.
     */
    internal fun cycle(source: Source, entry: Entry): WatchCycle = entryHistory(source, entry).optJSONObject("cycle")?.let {
        val ranges = it.optJSONArray("ranges") ?: JSONArray()
        WatchCycle(it.optInt("count"), it.optBoolean("counted"),
            List(ranges.length()) { i -> ranges.getJSONArray(i).let { r -> r.getLong(0) to r.getLong(1) } })
    } ?: WatchCycle()

    internal fun saveCycle(source: Source, entry: Entry, cycle: WatchCycle) = record(source, entry) {
        // Each range is stored as a two-number array, in the order cycle reads it back.
        put("cycle", JSONObject().put("count", cycle.count).put("counted", cycle.counted)
            .put("ranges", JSONArray(cycle.ranges.map { JSONArray().put(it.first).put(it.second) })))
    }
}
