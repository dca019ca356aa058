/*
 * Adapts a per-question content-type function to an index-based one by looking up items[i] first.
 */
package app.baseline.ui.fixit

import app.baseline.data.dto.FixitQuestionDto

class FixitItemsContentType(
    val contentType: Function1<FixitQuestionDto, Any?>,
    val items: List<FixitQuestionDto>
) : Function1<Int, Any?> {
    override operator fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
