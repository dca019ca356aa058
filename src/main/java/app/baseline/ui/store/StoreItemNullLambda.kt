package app.baseline.ui.store

/** Default content type for a lazy list; every item gets a null content type. */
internal class StoreItemNullLambda : (Any?) -> Any? {
    /**
     * Ignores its argument; every item shares the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
