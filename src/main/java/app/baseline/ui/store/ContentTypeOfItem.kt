/*
 * Turns a per-item content-type function into a per-index one; an index outside the list throws.
 */
package app.baseline.ui.store

class ContentTypeOfItem(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
