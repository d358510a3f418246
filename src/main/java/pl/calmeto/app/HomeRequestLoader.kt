/*
 * Returns the model's home request exactly as homeRequest builds it.
 */
package pl.calmeto.app

fun TvModel.loadHomeRequest(): HomeLibraryMemory.Request = homeRequest()
