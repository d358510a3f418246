/*
 * A function that ignores its item and always returns null.
 */
package pl.calmeto.app

private object GuideNullItemFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
