/*
 * Bundles an entry, its account and three flags for a subtitle preference request; only
 * checkAccount defaults to true.
 */
package pl.calmeto.app

data class SubtitlePreferenceRequest(
    val entry: Entry,
    val account: Source,
    val allowMetered: Boolean = false,
    val checkAccount: Boolean = true,
    val fromBeginning: Boolean = false,
)
