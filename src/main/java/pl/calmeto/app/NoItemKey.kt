package pl.calmeto.app

// Default per-item value used when the list gives none.
object NoItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every input.
     */
    override fun invoke(input: Any?): Nothing? = null
}
