package pl.calmeto.app

class SerialsCache : LinkedHashMap<String, Pair<Entry, List<Episode>>>(16, .75f, true) {
    /**
     * With access order, only the 16 most recently used series and their episode lists stay.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Entry, List<Episode>>>?) = size > 16
}
