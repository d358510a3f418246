/*
 * Holds a source's type, address and credentials, and derives a key that ignores the password,
 * epgUrl and name.
 */
package pl.calmeto.app

data class Source(
    val type: SourceType,
    val address: String,
    val username: String = "",
    val password: String = "",
    val epgUrl: String = "",
    val name: String = ""
) {
    val sourceKey by lazy { stableId("${type.name}|${address.trimEnd('/')}|$username") }
}
