package app.baseline.ui.store

import app.baseline.data.dto.StoreItemDto

/** Maps a list index to the key of the item at that index. */
internal class StoreKeyLambda(
    private val key: (StoreItemDto) -> Any,
    private val items: List<StoreItemDto>,
) : (Int) -> Any {
    /**
     * Throws if the index is outside the list, so the list must match the item count.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
