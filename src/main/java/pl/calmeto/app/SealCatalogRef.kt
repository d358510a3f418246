/*
 * Exposes the vault's sealCatalog as a non-null string function value.
 */
package pl.calmeto.app

private fun sealCatalogRef(vault: Vault): (String) -> String = vault::sealCatalog
