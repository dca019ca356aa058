package app.baseline.ui.challenges

/**
 * Maps a list index to the content type of that item; an out-of-range index throws.
 */
private class ItemContentTypeAt2(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
