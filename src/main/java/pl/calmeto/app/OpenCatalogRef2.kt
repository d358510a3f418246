/*
 * Wraps vault openCatalog as a nullable-result string function reference.
 */
package pl.calmeto.app

private fun openCatalogRef2(vault: Vault): (String) -> String? = vault::openCatalog
