package pl.calmeto.app

/**
 * Description sync against the catalog API. A check is due at most once per
 * 6 h; each sync passes the stored `since` watermark when there is one.
 */
object Descriptions {
  /**
   * 6 h = 21,600,000 ms.
   */
  const val CHECK_MS = 6L * 60 * 60 * 1000

  fun due(store: DescriptionStore, now: Long = System.currentTimeMillis()): Boolean =
    now - store.lastCheck() >= CHECK_MS

  /** Returns true if new text was stored (so the list re-renders). */
  fun sync(store: DescriptionStore, api: ManagedApi, source: Source): Boolean {
    val since = store.since()
    val resp = api.call(
      source,
      "/jankes/catalog/v1/descriptions",
      args = if (since > 0L) mapOf("since" to since.toString()) else emptyMap(),
    )
    // Recorded before the response is inspected, so a response without items still counts as a
    // check.
    store.checked(System.currentTimeMillis())
    // No items object means nothing is stored and the watermark stays put.
    val items = resp.json.optJSONObject("items") ?: return false
    // Empty page: only the watermark advances.
    if (items.length() == 0 && since > 0L) {
      store.merge(resp.json)
      return false
    }
    store.merge(resp.json)
    // An empty first sync still stores the watermark above but returns false.
    return items.length() > 0
  }

  /**
   * Fill each entry's text from the store — ONLY where the source API left it
   * blank. The provider always wins when it sent its own plot/duration/etc.
   */
  fun apply(entry: Entry, d: DescriptionStore.Description?): Entry {
    d ?: return entry
    return entry.copy(
      plot = entry.plot.ifBlank { d.plot },
      backdrop = entry.backdrop.ifBlank { d.backdrop },
      durationMs = if (entry.durationMs > 0L) entry.durationMs else d.durationSeconds * 1000L,
      year = entry.year.ifBlank { d.year.take(4) },
      rating = entry.rating ?: d.rating,
    )
  }
}
