/*
 * Returns the vault's saved source, calling lastSession only when one exists.
 */
package pl.calmeto.app

internal suspend fun TvModel.loadSavedSource(): Source? {
    val saved = vault.load()
    if (saved != null) vault.lastSession()
    return saved
}
