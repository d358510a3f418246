/*
 * Turns an entry-based content-type function into an index-based one by reading items[index].
 */
package pl.calmeto.app

class HomeChannelItemsContentTypeAt(
    private val contentType: (Entry) -> Any?,
    private val items: List<Entry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws rather than returning null.
        return contentType(items[index])
    }
}
