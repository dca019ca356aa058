package app.baseline.ui.store

import app.baseline.data.dto.StoreItemDto

/** Maps a list index to the content type of the item at that index. */
internal class StoreContentTypeLambda(
    private val contentType: (StoreItemDto) -> Any?,
    private val items: List<StoreItemDto>,
) : (Int) -> Any? {
    /**
     * The index must be within the list; a null result is a valid content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
