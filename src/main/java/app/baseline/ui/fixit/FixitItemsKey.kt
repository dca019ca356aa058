/*
 * Maps a list index to key(items[i]), which is non-null by its declared type.
 */
package app.baseline.ui.fixit

import app.baseline.data.dto.FixitQuestionDto

class FixitItemsKey(
    val key: Function1<FixitQuestionDto, Any>,
    val items: List<FixitQuestionDto>
) : Function1<Int, Any> {
    override operator fun invoke(i: Int): Any {
        return key(items[i])
    }
}
