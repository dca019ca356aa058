package app.baseline.ui.store

import app.baseline.ui.theme.ThemeSpec

/** Maps a list index to the content type of the theme at that index. */
internal class ThemeContentTypeLambda(
    private val contentType: (ThemeSpec) -> Any?,
    private val items: List<ThemeSpec>,
) : (Int) -> Any? {
    /**
     * Throws for an index outside the list; null is a valid content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
