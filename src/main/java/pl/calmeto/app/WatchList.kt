package pl.calmeto.app

/**
 * User-defined grouping of entries; [channels] marks a list of channels.
 */
data class WatchList(
    val id: String,
    val name: String,
    val entries: Set<String> = emptySet(),
    val channels: Boolean = false
)
