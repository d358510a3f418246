/*
 * Wraps vault sealCatalog as a function reference returning a string.
 */
package pl.calmeto.app

private fun sealCatalogRef2(vault: Vault): (String) -> String = vault::sealCatalog
