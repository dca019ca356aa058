package app.baseline.ui.store

/** Default content type for the store theme list; every item gets a null content type. */
internal class ThemeRowNullLambda : (Any?) -> Any? {
    /**
     * Ignores its argument, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
