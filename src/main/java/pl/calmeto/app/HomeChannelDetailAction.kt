/*
 * Callable that hands its fixed entry to model.detail when invoked.
 */
package pl.calmeto.app

internal class HomeChannelDetailAction(
    private val model: TvModel,
    private val entry: Entry
) : () -> Unit {
    override fun invoke() {
        model.detail(entry)
    }
}
