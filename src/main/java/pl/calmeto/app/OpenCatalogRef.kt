/*
 * Exposes the vault's openCatalog as a function value that may return null.
 */
package pl.calmeto.app

private fun openCatalogRef(vault: Vault): (String) -> String? = vault::openCatalog
