/*
 * Decides which sources belong to one fixed server and builds login sources for it; in debug
 * builds a set testServer replaces the production address used by server, owns and login.
 */
package pl.calmeto.app

import java.net.URI

object FrogAccess {
    const val managed = true
    const val productionServer = "https://media-server.example"
    internal var testServer: String? = null
    private val localFixtures get() = BuildConfig.DEBUG
    val server get() = if (localFixtures) testServer ?: productionServer else productionServer

    fun owns(source: Source) = source.type == SourceType.XTREAM && Repository.normaliseServer(source.address) == server
    internal fun isLocalTest(source: Source) = localFixtures && testServer != null && owns(source) &&
        runCatching { URI(source.address).host in setOf("localhost", "127.0.0.1", "::1") }.getOrDefault(false)

    /**
     * Only the username is trimmed; the password is passed on as given.
     */
    fun login(username: String, password: String) = Source(
        SourceType.XTREAM,
        server,
        username.trim(),
        password,
        name = "Example Provider"
    )

    fun permits(source: Source, persist: Boolean): Boolean {
        // Unpersisted plain-http localhost sources pass only in debug builds, and an address that
        // fails to parse as a URI counts as not local.
        val localHttp = !persist && localFixtures && source.address.startsWith("http://") &&
            runCatching { URI(source.address).host in setOf("localhost", "127.0.0.1", "::1") }.getOrDefault(false)
        return owns(source) || localHttp
    }
}
