/*
 * Callable that stores its entry in model.channelOptions when invoked.
 */
package pl.calmeto.app

internal class HomeChannelOptionsAction(
    private val model: TvModel,
    private val entry: Entry
) : () -> Unit {
    override fun invoke() {
        model.channelOptions = entry
    }
}
