/*
 * Holds a title, its version options, the account, and display flags.
 */
package pl.calmeto.app

data class MediaVersionRequest(
    val title: Entry,
    val options: List<MediaVersionOption>,
    val account: Source,
    val loading: Boolean = false,
    val note: String = "",
    val fromBeginning: Boolean = false
)
