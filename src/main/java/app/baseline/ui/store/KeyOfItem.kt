/*
 * Turns a per-item key function into a per-index one; an index outside the list throws.
 */
package app.baseline.ui.store

class KeyOfItem(private val key: (Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
