/*
 * Key function that ignores its argument and always returns null.
 */
package app.baseline.ui.fixit

data object FixitItemsDefaultKey : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? {
        return null
    }
}
