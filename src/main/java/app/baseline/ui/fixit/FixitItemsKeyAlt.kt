package app.baseline.ui.fixit

class FixitItemsKeyAlt(
    val key: Function1<app.baseline.data.dto.FixitQuestionDto, Any>,
    val items: List<app.baseline.data.dto.FixitQuestionDto>
) : Function1<kotlin.Int, Any> {
    /**
     * Throws IndexOutOfBoundsException when i is outside the captured items list.
     */
    override operator fun invoke(i: kotlin.Int): Any {
        return key(items[i])
    }
}
