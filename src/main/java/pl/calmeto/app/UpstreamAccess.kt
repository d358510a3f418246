/*
 * Keeps a per-account snapshot of upstream providers and uses it to rewrite stream URLs. sync asks
 * the api only when FrogAccess.owns accepts the account, stores a fresh result in the vault and
 * otherwise falls back to the stored copy. resolveEntry maps an entry's numeric id onto the
 * primary or secondary provider.
 */
package pl.calmeto.app

import org.json.JSONObject

object UpstreamAccess {
    /**
     * Keyed by sourceKey, so each account keeps its own stored snapshot.
     */
    private fun key(account: Source) = "upstreams-${account.sourceKey}"

    fun load(vault: Vault, account: Source): UpstreamSnapshot? {
        // Any exception while reading or parsing yields null, the same as nothing stored.
        return runCatching {
            vault.secret(key(account))?.let { UpstreamSnapshot.fromJson(JSONObject(it)) }
        }.getOrNull()
    }

    fun save(vault: Vault, account: Source, snapshot: UpstreamSnapshot) {
        vault.saveSecret(key(account), snapshot.toJson().toString())
    }

    fun sync(account: Source, api: ManagedApi, vault: Vault): UpstreamSnapshot? {
        if (!FrogAccess.owns(account)) return null
        // A failed call or parse gives null, which skips save and keeps the stored copy.
        val fresh = runCatching {
            val response = api.call(account, "/jankes/account/upstreams")
            UpstreamSnapshot.fromJson(response.json).also { save(vault, account, it) }
        }.getOrNull()
        return fresh ?: load(vault, account)
    }

    fun isExpired(snapshot: UpstreamSnapshot?, nowSeconds: Long = System.currentTimeMillis() / 1000): Boolean {
        // A missing snapshot does not count as expired.
        if (snapshot == null) return false
        if (!snapshot.active) return true
        // An expDate of 0 or below means no expiry; with expDate 1000, now 1000 is already
        // expired.
        return snapshot.expDate > 0 && nowSeconds >= snapshot.expDate
    }

    fun resolveEntry(entry: Entry, snapshot: UpstreamSnapshot?): Entry {
        if (snapshot == null || entry.url.startsWith("file:") || !entry.url.startsWith("http")) return entry
        // An id like "episode-42" becomes 42; a non-numeric id leaves the entry unchanged.
        val streamId = entry.id.removePrefix("episode-").toLongOrNull() ?: return entry
        val kind = when (entry.section) {
            Section.LIVE -> "live"
            Section.MOVIES -> "movie"
            Section.SERIES -> "series"
        }
        val extension = entry.extension.ifBlank { if (entry.section == Section.LIVE) "ts" else "mp4" }
        // With baseId 2_000_000_000, id 2_000_000_015 goes to secondary as "15"; lower ids go to
        // primary, and so does any id when secondary is null.
        val (provider, upstreamId) = if (streamId >= snapshot.baseId && snapshot.secondary != null) {
            snapshot.secondary to (streamId - snapshot.baseId).toString()
        } else {
            val primary = snapshot.primary ?: return entry
            primary to streamId.toString()
        }
        val upstream = Source(SourceType.XTREAM, provider.server, provider.username, provider.password)
        return entry.copy(url = Repository.streamUrl(upstream, kind, upstreamId, extension))
    }
}
