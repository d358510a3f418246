/*
 * Splits incoming rows by section: rows outside LIVE are ranked by their section's decoder as they
 * arrive, then built in parallel batches of 2048, while LIVE rows wait until finish sorts them and
 * adds them one by one. A pool keyed by favouriteKey swaps any built entry for an equal one from
 * the previous projection. finish must come last, since it flushes every batch and clears the
 * shared state.
 */
package pl.calmeto.app

import java.util.EnumMap
import org.json.JSONObject

/** Folds a stream of catalogue rows into per-section entry lists. */
class CatalogProjector(private val source: Source, categories: JSONObject, previous: Map<Section, List<Entry>>?) {
    private val decoders = Section.entries.associateWith {
        Repository.CatalogDecoder(source, it, categories.getJSONArray(it.name))
    }

    /**
     * Capacity matches the total count of previous entries; if two share a favouriteKey, the later
     * one wins.
     */
    private val pool = HashMap<String, Entry>(previous?.values?.sumOf { it.size } ?: 0).apply {
        previous?.values?.forEach { for (entry in it) put(entry.favouriteKey, entry) }
    }

    private val live = ArrayList<JSONObject>()

    private val rows = Section.entries.associateWith { ArrayList<Entry>() }

    private val adopted = EnumMap<Section, List<Entry>>(Section::class.java)

    private val pending = EnumMap<Section, ArrayList<Pair<JSONObject, Int>>>(Section::class.java)

    fun adopt(section: Section, entries: List<Entry>) { adopted[section] = entries }

    fun add(row: JSONObject) {
        val section = Section.valueOf(row.getString("section"))
        val id = row.getString("id")
        // For section X and id 42 the key must be "X:42", or an IllegalArgumentException is
        // thrown.
        require(row.getString("key") == "${section.name}:$id")
        if (section == Section.LIVE) {
            live += row
            return
        }
        val batch = pending.getOrPut(section) { ArrayList(2048) }
        // assign runs on the calling thread in arrival order; only build goes through the worker
        // pool.
        batch += row.getJSONObject("data") to decoders.getValue(section).assign(row.getJSONObject("data"))
        if (batch.size >= 2048) flush(section)
    }

    private fun flush(section: Section) {
        val batch = pending.remove(section) ?: return
        if (batch.isEmpty()) return
        val decoder = decoders.getValue(section)
        val done = CatalogWorkers.map(batch) { (cells, ranking) -> reuse(decoder.build(cells, ranking)) }
        rows.getValue(section) += done
    }

    /** Hands back the previous instance when an equal entry was already known. */
    private fun reuse(entry: Entry): Entry {
        val prior = pool[entry.favouriteKey]
        return if (prior != null && prior == entry) prior else entry
    }

    fun finish(): Map<Section, List<Entry>> {
        for (section in Section.entries) flush(section)
        val adder = decoders.getValue(Section.LIVE)
        val order = compareBy<JSONObject> {
            val data = it.getJSONObject("data")
            // A positive num sorts first, then _jankes_order, then last; num 0 with _jankes_order
            // 3 sorts before num 5.
            data.optInt("num", 0).takeIf { n -> n > 0 } ?: data.optInt("_jankes_order", Int.MAX_VALUE)
        }.thenBy { it.getString("id").toLongOrNull() ?: Long.MAX_VALUE }
            .thenBy { it.getString("id") }
        for (row in live.sortedWith(order)) rows.getValue(Section.LIVE) += reuse(adder.add(row.getJSONObject("data")))
        live.clear()
        pool.clear()
        // An adopted list replaces that section's built rows, which are still built but dropped.
        return rows.mapValues { (section, list) -> adopted[section] ?: list.also { it.trimToSize() } }
    }
}
