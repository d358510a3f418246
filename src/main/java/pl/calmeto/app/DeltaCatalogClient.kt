package pl.calmeto.app

import java.util.EnumMap
import org.json.JSONObject

class DeltaCatalogClient(
  private val store: CatalogSnapshotStore,
  private val api: ManagedApi = ManagedApi(),
) {

  // Publishing a projection also shares it through Kept and persists the library cache once.
  private var last: Projection? = null
    set(value) {
      field = value
      if (value == null) return
      // Returns early for projections of sources never passed through `known`.
      val src = sourceOf[value.key] ?: return
      store.stamp(src)?.let { Kept.keep(value.key, it, value) }
      // `saved` keeps the library cache from being rewritten each time the same projection is
      // republished, such as after a Kept lookup.
      if (!value.saved) value.saved = store.saveLibrary(src, value.head, value.rows)
    }
  @Volatile var loadedRows: Int = 0
    private set
  private val sourceOf = HashMap<String, Source>()

  private fun known(source: Source): Projection? {
    val key = key(source)
    sourceOf[key] = source
    // The in-memory projection is returned without a stamp check; only Kept lookups require a
    // matching stamp.
    last?.takeIf { it.key == key }?.let { return it }
    return Kept.find(key, store.stamp(source))?.also { last = it }
  }

  private fun key(source: Source) = source.sourceKey + stableId(source.password)

  @Synchronized fun cached(source: Source): Map<Section, List<Entry>>? = load(source)?.rows
  @Synchronized fun kept(source: Source): Map<Section, List<Entry>>? = known(source)?.rows

  private fun load(source: Source, previous: Map<Section, List<Entry>>? = null): Projection? {
    known(source)?.let { return it }
    var projector: CatalogProjector? = null
    loadedRows = 0
    // Library cache first; otherwise the snapshot is replayed row by row.
    if (previous == null) {
      store.readLibrary(source) { loadedRows = it }?.let {
        it.titles.values.forEach { variants -> TitleVariants.remember(variants) }
        // Marked saved because it was just read from the library cache.
        return Projection(key(source), it.head, it.rows, true).also { p -> last = p }
      }
    }

    val head =
      try {
        store.read(source, {
          // The header callback must run before any row, or `projector!!` throws.
          projector = CatalogProjector(source, it, previous)
        }) { projector!!.add(JSONObject(it)); loadedRows++ }
      } catch (error: OutOfMemoryError) {
        CatalogLog.w("Za mało pamięci na odczyt katalogu", error)
        // Out-of-memory is rethrown; other read errors become null below.
        throw error
      } catch (error: Exception) { CatalogLog.w("Zapis katalogu jest nieczytelny: ${error.javaClass.simpleName}", error); null } ?: return null
    return Projection(key(source), head, projector!!.finish()).also { last = it }
  }

  // Loads only the requested sections; a LIVE-only request is served from the channel book when present.
  @Synchronized fun cachedSections(source: Source, sections: Set<Section>): Map<Section, List<Entry>>? {
    known(source)?.let { return it.rows.filterKeys { section -> section in sections } }
    if (sections == setOf(Section.LIVE)) {
      store.readChannels(source)?.let { (head, rows) ->
        val projector = CatalogProjector(source, head.categories, null)
        for (raw in rows) projector.add(JSONObject(raw))
        return projector.finish().filterKeys { it in sections }
      }
    }
    // Fast-path selector tags, built once per call rather than per row.
    val mine: List<String> = sections.map { "\"section\":\"${it.name}\"}" }
    val skip: List<String> = Section.entries.minus(sections).map { "\"section\":\"${it.name}\"}" }
    var projector: CatalogProjector? = null
    val subset = ArrayList<String>()
    // Capture LIVE payloads while streaming so the channel book can be written afterwards.
    val wantsChannels = sections == setOf(Section.LIVE)
    return try {
      val head = store.read(source, { projector = CatalogProjector(source, it, null) }) { raw ->
        // Rows end with their section field, so the tags are matched as suffixes.
        if (skip.any { raw.endsWith(it) }) return@read
        val row = JSONObject(raw)
        val mineSection = mine.any { raw.endsWith(it) }
        // Rows whose ending matches no tag are parsed to read their section.
        if (!mineSection && Section.valueOf(row.getString("section")) !in sections) return@read
        projector!!.add(row)
        if (wantsChannels) subset.add(raw)
      } ?: return null
      // The channel book is written only after the whole snapshot streamed without error.
      if (wantsChannels) store.writeChannels(source, head, subset)
      projector!!.finish().filterKeys { it in sections }
    } catch (error: OutOfMemoryError) {
      throw error
    } catch (error: Exception) {
      CatalogLog.w("Zapis katalogu jest nieczytelny: ${error.javaClass.simpleName}", error)
      null
    }
  }

  @Synchronized fun rotate(old: Source, updated: Source) {
    store.rotate(old, updated)
    // Clearing `last` returns before touching Kept or the library cache.
    if (last?.key != key(old) && last?.key != key(updated)) return
    last = null
  }

  @Synchronized fun newer(source: Source): Long? = status(source)?.takeIf { !it.current }?.revision

  @Synchronized fun status(source: Source): CatalogStatus? {
    // Null means the delta protocol is unavailable for this source.
    if (!FrogAccess.owns(source) || !api.capabilities(source).optBoolean("catalog_delta_v1")) return null
    val base = last?.takeIf { it.key == key(source) }?.head ?: store.quickHead(source)
    val query = buildMap { if (base != null) put("since", base.revision.toString()) }
    val response = api.call(
      source,
      "/jankes/catalog/v1/manifest",
      args = query,
      etag = base?.etag.orEmpty(),
    )
    val decoded = response.json
    val remembered = last?.takeIf { it.key == key(source) }?.rows
    // 304 means nothing changed since the local head: zero changes and zero bytes.
    if (response.status == 304 && base != null) {
      return CatalogStatus(base.revision, Section.entries.map { section ->
        CatalogListState(
          section,
          statusRows(remembered, section, base.sections?.optJSONObject(section.name)),
          0,
          0L,
        )
      })
    }
    val head = decoded.getLong("revision")
    val sections = decoded.optJSONObject("sections")
    return CatalogStatus(head, Section.entries.map { section ->
      val value = sections?.optJSONObject(section.name)
      // Without a local head nothing is comparable; an unchanged revision means no changes.
      val changes = when {
        base == null -> null
        head == base.revision -> 0
        value != null && value.has("changes") -> value.getInt("changes")
        else -> null
      }
      // Bytes are reported only when the change count is known; missing bytes count as 0.
      CatalogListState(section, statusRows(remembered, section, value), changes, changes?.let { value?.optLong("bytes", 0) ?: 0L })
    })
  }

  private fun statusRows(remembered: Map<Section, List<Entry>>?, section: Section, value: JSONObject?): Int {
    val advertised = value?.optInt("rows", -1) ?: -1
    // -1 from the manifest falls back to the remembered list size, else stays -1 as unknown.
    return if (advertised >= 0) advertised else remembered?.get(section)?.size ?: -1
  }

  /**
   * Only revision and rows per section are kept; sections absent from the manifest are omitted.
   */
  private fun storedSections(manifest: JSONObject): JSONObject? {
    val source = manifest.optJSONObject("sections") ?: return null
    val value = JSONObject()
    for (section in Section.entries) {
      val item = source.optJSONObject(section.name) ?: continue
      value.put(section.name, JSONObject()
        .put("revision", item.optLong("revision"))
        .put("rows", item.optInt("rows", -1)))
    }
    return value
  }

  @Synchronized fun sync(
    source: Source,
    forceCapability: Boolean = false,
    previous: Map<Section, List<Entry>>? = null,
  ): Map<Section, List<Entry>>? {
    if (!FrogAccess.owns(source) || !api.capabilities(source, forceCapability).optBoolean("catalog_delta_v1")) return null
    val base = known(source)
    val lend = base?.rows ?: previous
    val known = base?.head ?: store.quickHead(source)
    val result = try {
      fetch(source, known, lend)
    } catch (error: ManagedApiFailure) {
      // A reset is retried once as a full snapshot; without a local head the request was already
      // full, so the error propagates.
      if (error.code != "reset_required" || known == null) throw error
      fetch(source, null, lend)
    }
    last = result
    return result.rows
  }

  // Pulls the manifest and then either the full snapshot or the changes since `base`, page by page.
  private fun fetch(
    source: Source,
    base: CatalogHead?,
    lend: Map<Section, List<Entry>>?,
  ): Projection {
    val manifest = api.call(source, "/jankes/catalog/v1/manifest", etag = base?.etag.orEmpty())
    if (manifest.status == 304 && base != null) {
      // An unchanged manifest is served from local data; if that cannot be read, a full snapshot
      // is fetched.
      return load(source, lend) ?: fetch(source, null, lend)
    }
    // Revision must be positive.
    val revision = manifest.json.getLong("revision").also { require(it > 0) }
    val changes = LinkedHashMap<String, ByteArray?>()
    val moved = HashSet<String>()
    val mode = if (base == null) "snapshot" else "changes"

    var cursor: String? = null
    val seen = HashSet<String>()
    var pages = 0
    while (true) {
      // Only the first page carries revision and since; later pages are addressed by the cursor
      // alone.
      val query = cursor?.let { mapOf("cursor" to it) } ?: buildMap {
        put("revision", revision.toString())
        base?.let { put("since", it.revision.toString()) }
      }
      val page = api.call(source, "/jankes/catalog/v1/$mode", args = query).json
      // Every page must belong to the manifest's revision, so a catalog that changes
      // mid-pagination fails instead of mixing revisions.
      require(page.getLong("revision") == revision) { "Rewizja katalogu zmieniła się podczas pobierania." }
      val rows = page.getJSONArray("rows")
      require(rows.length() <= 500)
      // A tombstone followed by a re-create within one pass resurrects the row;
      // `moved` records it so the stored copy of that key is dropped on merge.
      for (index in rows.objects()) {
        // Keys must be 3 to 160 characters long.
        val key = index.getString("key").also { require(it.length in 3..160) }
        if (index.optBoolean("deleted")) {
          // Removing first moves the key to the end of the insertion order, so a later delete is
          // applied after earlier changes.
          changes.remove(key)
          changes[key] = null
        } else {
          // A key present with a null value is a tombstone from an earlier page; an absent key
          // just reads as null.
          if (changes.containsKey(key) && changes[key] == null) {
            changes.remove(key)
            moved.add(key)
          }
          changes[key] = index.toString().toByteArray()
        }
      }
      cursor = page.clean("next").ifBlank { null }
      // A server that repeats a pagination cursor would otherwise loop forever.
      require(cursor == null || seen.add(cursor)) { "Serwer powtarza stronę katalogu." }
      // At 500 rows per page, 2000 pages bound a pass to 1,000,000 rows read.
      check(++pages <= 2000 && changes.size <= 200000) {
        "Katalog przekracza limit urządzenia."
      }
      if (cursor == null) break
    }

    val head = CatalogHead(
      revision,
      manifest.json.getJSONObject("categories"),
      manifest.etag,
      storedSections(manifest.json),
    )
    // Sections hit by any changed key, recognised by the "SECTION:" key prefix.
    val touched = (changes.keys + moved).mapNotNullTo(HashSet()) { key ->
      Section.entries.firstOrNull { key.startsWith(it.name + ":") }
    }
    // Sections without changes, already lent and with identical categories can be adopted as they are.
    val stable = if (base == null) emptySet() else Section.entries.filterTo(HashSet()) { section ->
      section !in touched &&
        lend?.get(section) != null &&
        base.categories.optJSONArray(section.name)?.toString() == head.categories.optJSONArray(section.name)?.toString()
    }
    // A full fetch commits with merge false, which never returns null, so this retry recurses at
    // most once.
    return try {
      commit(source, head, base != null, changes, moved, lend, stable)
    } catch (mismatch: AdoptedListMismatch) {
      // An adopted list did not copy back row-for-row: re-emit everything instead.
      commit(source, head, true, changes, moved, lend, emptySet())
    } ?: fetch(source, null, lend)
  }

  // Reads the section from the row's trailing field without parsing; null falls back to JSONObject parsing.
  private fun storedSection(raw: String): Section? =
    Section.entries.firstOrNull { raw.endsWith("\"section\":\"${it.name}\"}") }

  // Merges the stored rows with the fetched changes into a new snapshot; the head is
  // promoted only after every row has been written.
  private fun commit(
    source: Source,
    head: CatalogHead,
    merge: Boolean,
    changes: LinkedHashMap<String, ByteArray?>,
    moved: Set<String>,
    lend: Map<Section, List<Entry>>?,
    stable: Set<Section>,
  ): Projection? {
    // Stable sections are adopted directly and their stored rows copied raw, so they are excluded
    // here.
    val adopt = lend?.filterKeys { it !in stable }
    val projector = CatalogProjector(source, head.categories, adopt)
    stable.forEach { projector.adopt(it, lend!!.getValue(it)) }
    // Rows copied per adopted section, checked against the lent lists after the merge.
    val landed = EnumMap<Section, Int>(Section::class.java)
    val writer = store.writer(source, head)
    var promoted = false
    // `changes` stays intact for the caller's retry; this copy is consumed instead.
    val pending = LinkedHashMap(changes)
    try {
      if (merge) {
        // Set per row and reset only after the row completes, so an exception mid-row keeps it
        // true.
        var stage = false
        val stored = try {
          // Errors raised while handling a row are rethrown; only an unreadable store falls back to a full fetch.
          store.read(source) { raw ->
            stage = true
            // The suffix test avoids parsing stable rows; rows it misses are parsed below.
            val section = storedSection(raw)?.takeIf { it in stable }
            if (section != null) {
              writer.row(raw)
              landed[section] = (landed[section] ?: 0) + 1
            } else {
              val row = JSONObject(raw)
              val key = row.getString("key")
              val keptSection = Section.valueOf(row.getString("section"))
              if (keptSection in stable) {
                writer.row(raw); landed[keptSection] = (landed[keptSection] ?: 0) + 1
              } else if (key !in moved) {
                // A changed key replaces its stored row in place; unchanged rows are copied.
                if (key in pending) {
                  // A tombstoned key removes to null and emits nothing, which drops the stored
                  // row.
                  pending.remove(key)?.let { commitEmitBytes(projector, writer, it) }
                } else {
                  commitEmit(projector, writer, raw, row)
                }
              }
            }
            stage = false
          }
        } catch (error: Exception) {
          if (stage) throw error
          CatalogLog.w("Zapis katalogu jest nieczytelny, pobieram pełny katalog: ${error.javaClass.simpleName}", error)
          null
        }
        if (stored == null) return null
        // Every adopted list must have been copied back row-for-row.
        if (stable.any { (landed[it] ?: 0) != lend!!.getValue(it).size }) throw AdoptedListMismatch()
      }
      // What remains is keys not found in the store; tombstones for such keys emit nothing.
      pending.values.forEach { it?.let { bytes -> commitEmitBytes(projector, writer, bytes) } }
      val next = Projection(key(source), head, projector.finish())
      // The projection is finished before the writer commits, so a failing finish leaves the old
      // snapshot in place.
      writer.commit()
      promoted = true
      // Cleared only after the commit, so the mismatch retry still sees every change.
      changes.clear()
      return next
    } finally {
      // Any failure, including the null return for an unreadable store, aborts the pending write.
      if (!promoted) writer.abort()
    }
  }

  private fun commitEmit(
    projector: CatalogProjector,
    writer: CatalogSnapshotStore.Pending,
    raw: String,
    row: JSONObject,
  ) {
    projector.add(row)
    writer.row(raw)
    // Raw copies of stable rows at 287 bypass this cap.
    check(writer.rows <= 200000) { "Katalog przekracza limit urządzenia." }
  }

  private fun commitEmitBytes(projector: CatalogProjector, writer: CatalogSnapshotStore.Pending, raw: ByteArray) {
    // Kotlin's String and toByteArray both use UTF-8, so bytes from `fetch` decode back unchanged.
    val text = String(raw)
    commitEmit(projector, writer, text, JSONObject(text))
  }

  /**
   * A distinct type lets `fetch` retry only this failure without adoption.
   */
  private class AdoptedListMismatch : IllegalStateException()

  private class Projection(val key: String, val head: CatalogHead, val rows: Map<Section, List<Entry>>, @Volatile var saved: Boolean = false)

  // Process-wide single slot holding the last projection, valid only while the store stamp matches.
  // Keys are sourceKey+stableId(password), never credentials directly.
  private object Kept {
    private var key: String? = null
    private var stamp: String? = null
    private var value: Projection? = null

    @Synchronized fun find(key: String, stamp: String?): Projection? =
      value?.takeIf { stamp != null && this.key == key && this.stamp == stamp }

    @Synchronized fun keep(key: String, stamp: String, value: Projection) {
      this.key = key; this.stamp = stamp; this.value = value
    }
  }
}
