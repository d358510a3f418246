/*
 * Wraps an (index, item) key function as an index-only lambda.
 */
package pl.calmeto.app

private fun RailItemKey(
    key: (Int, Any) -> Any,
    items: List<Any>,
): (Int) -> Any = { index ->
    key(index, items[index])
}
