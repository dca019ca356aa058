/*
 * Key function that returns null for every item.
 */
package app.baseline.ui.challenges

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
