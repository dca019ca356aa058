package app.baseline.ui.store

import app.baseline.ui.theme.ThemeSpec

/** Maps a list index to the key of the theme at that index. */
internal class ThemeKeyLambda(
    private val key: (ThemeSpec) -> Any,
    private val items: List<ThemeSpec>,
) : (Int) -> Any {
    /**
     * The index must be within the list; the key must be unique and stable.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
