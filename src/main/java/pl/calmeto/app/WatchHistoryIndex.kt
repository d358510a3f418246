/*
 * Holds the resume and status values for one source, along with decoded series sessions, and
 * caches hashed identities for entries and parents. Saved data is routed through the same prefix
 * rules as put, so keys without a known prefix are dropped. Readers return a default when a value
 * is missing or has an unexpected type.
 */
package pl.calmeto.app

import java.util.concurrent.ConcurrentHashMap

/**
 * Source-scoped resume/status read model with cached stable identities.
 */
internal class WatchHistoryIndex(
    val type: SourceType,
    val address: String,
    val username: String,
    val sourceKey: String,
    saved: Map<String, *>,
    decode: (String) -> LastSession?,
    private val hash: (String) -> String = ::stableId
) {
    private val owner = address + username
    private val opened = "series-opened-$sourceKey-"
    /**
     * Sessions are stored under the key suffix left after this prefix, so session(parentId) finds
     * one only if that suffix equals the hashed parent id.
     */
    private val session = "secret-series-session-$sourceKey-"
    private val ids = ConcurrentHashMap<String, String>()
    private val parents = ConcurrentHashMap<String, String>()
    private val values = ConcurrentHashMap<String, Any>()
    private val sessions = ConcurrentHashMap<String, LastSession>()

    init {
        // Saved session values must be strings that decode; all other values go through put.
        saved.forEach { (key, value) ->
            if (key.startsWith(session)) (value as? String)?.let(decode)?.let {
                sessions[key.removePrefix(session)] = it
            } else value?.let { put(key, it) }
        }
    }

    fun owns(source: Source) = source.address == address && source.username == username && source.type == type
    /**
     * The first hash computed for a favouriteKey is kept, even if a later entry with that key has
     * a different section or id.
     */
    fun identity(entry: Entry) = ids.computeIfAbsent(entry.favouriteKey) { hash(owner + entry.section + entry.id) }
    fun parent(id: String) = parents.computeIfAbsent(id, hash)
    fun warm(entries: Iterable<Entry>) = entries.forEach {
        identity(it)
        if (it.section == Section.SERIES && it.parentId.isBlank()) parent(it.id)
    }
    fun long(key: String, default: Long = 0L) = values[key] as? Long ?: default
    fun bool(key: String) = values[key] as? Boolean ?: false
    fun string(key: String) = values[key] as? String
    /**
     * Looks up the opened timestamp under the hashed parent id, not the raw parent id.
     */
    fun opened(parentId: String) = long(opened + parent(parentId), 0L)
    fun session(parentId: String) = sessions[parent(parentId)]

    fun put(key: String, value: Any) {
        when {
            // Session values that are not a LastSession are silently ignored.
            key.startsWith(session) -> (value as? LastSession)?.let { sessions[key.removePrefix(session)] = it }
            key.startsWith(opened) || PREFIXES.any(key::startsWith) -> values[key] = value
        }
    }

    /**
     * The ids and parents caches are kept.
     */
    fun clear() {
        values.clear()
        sessions.clear()
    }

    companion object {
        val PREFIXES = listOf(
            "progress-", "finished-", "resume-played-", "duration-",
            "watched-", "seen-", "cycle-"
        )
    }
}
