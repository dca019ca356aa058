package app.baseline.ui.fixit

class FixitItemsContentType(
    val contentType: Function1<app.baseline.data.dto.FixitQuestionDto, Any?>,
    val items: List<app.baseline.data.dto.FixitQuestionDto>
) : Function1<kotlin.Int, Any?> {
    /**
     * Maps a list index to its item's content type; out-of-range indices throw.
     */
    override operator fun invoke(i: kotlin.Int): Any? {
        return contentType(items[i])
    }
}
