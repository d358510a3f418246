/*
 * Caches one HomeLibrary together with the Request it was built from; read returns it only for a
 * matching request, previous for any request with the same source, and every method locks the
 * instance.
 */
package pl.calmeto.app

class HomeLibraryMemory {
    class Request(
        val source: Source?,
        val movies: List<Entry>,
        val series: List<Entry>,
        val channels: List<Entry>,
        val stats: Int,
        val resume: Boolean,
        val seed: Long = 0
    ) {
        // Lists are compared by identity, not by content
        fun matches(other: Request) = source == other.source && movies === other.movies &&
            series === other.series && channels === other.channels && stats == other.stats &&
            resume == other.resume && seed == other.seed
    }

    private var library: HomeLibrary? = null
    private var request: Request? = null

    @Synchronized
    fun read(input: Request) = library.takeIf { request?.matches(input) == true }

    @Synchronized
    fun previous(source: Source?) = library.takeIf { request?.source == source }

    @Synchronized
    fun store(input: Request, value: HomeLibrary) {
        request = input
        library = value
    }

    @Synchronized
    fun preset(source: Source, value: HomeLibrary) {
        if (request?.source != source) {
            // The placeholder request uses stats -1 and empty lists, and nothing is stored when a
            // library for this source is already held.
            request = Request(source, emptyList(), emptyList(), emptyList(), -1, false)
            library = value
        }
    }
}
