/*
 * Callable that, like HomeChannelDetailAction, hands its entry to model.detail.
 */
package pl.calmeto.app

internal class HomeChannelDetailSecondaryAction(
    private val model: TvModel,
    private val entry: Entry
) : () -> Unit {
    override fun invoke() {
        model.detail(entry)
    }
}
