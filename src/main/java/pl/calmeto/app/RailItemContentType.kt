package pl.calmeto.app

// Items carry no content type.
private fun RailItemContentType(items: List<Any>): (Int) -> Any? = { index ->
    items[index]
    null
}
