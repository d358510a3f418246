package pl.calmeto.app

/** Pure ordering policy for the visual editor. Duplicate keys resolve to the last entry. */
object ChannelLineup {
    /**
     * A custom list shows only channels named in order. Otherwise the remaining channels follow in
     * their original order.
     */
    fun apply(channels: List<Entry>, order: List<String>, customList: Boolean): List<Entry> {
        if (order.isEmpty() && !customList) return channels
        val byKey = channels.associateBy { it.favouriteKey }
        // distinct stops a repeated key placing a channel twice. Unknown keys are skipped.
        val arranged = order.distinct().mapNotNull(byKey::get)
        val customised = order.toSet()
        val rest = if (customList) emptyList() else channels.filterNot { it.favouriteKey in customised }
        // Renumber channels so the visible number follows the arranged order.
        return (arranged + rest).mapIndexed { index, channel -> channel.copy(number = index + 1) }
    }

    fun move(order: List<String>, key: String, index: Int): List<String> =
        order.toMutableList().let {
            // An absent key returns the order unchanged. The index is clamped after removal, so
            // moving "a" to 5 in [a, b, c] gives [b, c, a].
            if (!it.remove(key)) return order
            it.add(index.coerceIn(0, it.size), key); it
        }
}
