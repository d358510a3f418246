/*
 * Groups an entry and its source with the account usage whose label the warning dialog shows.
 */
package pl.calmeto.app

data class AccountWarning(
    val entry: Entry,
    val source: Source,
    val usage: AccountUsage
)
