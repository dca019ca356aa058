/*
 * Content-type function that returns null for every item.
 */
package app.baseline.ui.challenges

private object NoItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
