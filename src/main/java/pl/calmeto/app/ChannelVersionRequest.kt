/*
 * Bundles a channel entry with a list of option entries and a source.
 */
package pl.calmeto.app

internal data class ChannelVersionRequest(
    val channel: Entry,
    val options: List<Entry>,
    val account: Source,
)
