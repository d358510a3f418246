package pl.calmeto.app

class MoviesCache : LinkedHashMap<String, Entry>(16, .75f, true) {
    /**
     * With access order, only the 64 most recently read or written movies stay.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?) = size > 64
}
