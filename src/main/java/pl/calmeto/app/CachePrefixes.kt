package pl.calmeto.app

class CachePrefixes : LinkedHashMap<Source, String>(4, .75f, true) {
    /**
     * Access-ordered map, so reads count as use; the least recently used entry is dropped past 4.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Source, String>?) = size > 4
}
