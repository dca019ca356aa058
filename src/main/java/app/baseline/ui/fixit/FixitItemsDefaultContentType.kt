/*
 * Content-type function that ignores its argument and always returns null.
 */
package app.baseline.ui.fixit

data object FixitItemsDefaultContentType : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? {
        return null
    }
}
