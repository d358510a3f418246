/*
 * Holds one section's row count, pending changes and transfer size.
 */
package pl.calmeto.app

data class CatalogListState(
    val section: Section,
    val rows: Int,
    val changes: Int?,
    val bytes: Long?
) {
    val current: Boolean get() = changes == 0
}
