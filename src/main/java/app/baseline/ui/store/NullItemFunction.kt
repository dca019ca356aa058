package app.baseline.ui.store

/** Default item mapping of a lazy list: no value for any item. */
object NullItemFunction : (Any?) -> Any? {
    /**
     * Returning null for every item gives no key or content type for any of them.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }

}
