/*
 * Content-type function that returns null for every entry passed in.
 */
package pl.calmeto.app

object HomeChannelItemsNullContentType : (Entry) -> Any? {
    override fun invoke(entry: Entry): Nothing? = null
}
