/*
 * Maps an index to the key that the key function gives for items[index].
 */
package pl.calmeto.app

class HomeChannelItemsKeyAt(
    private val key: (Entry) -> Any,
    private val items: List<Entry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
