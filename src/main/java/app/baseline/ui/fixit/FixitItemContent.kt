/*
 * Draws the list card at index i, and its edit and delete taps store that question in the shared
 * editing or removeTarget state.
 */
package app.baseline.ui.fixit

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class FixitItemContent(
    private val items: List<app.baseline.data.dto.FixitQuestionDto>,
    private val editing: androidx.compose.runtime.MutableState<app.baseline.data.dto.FixitQuestionDto?>,
    private val removeTarget: androidx.compose.runtime.MutableState<app.baseline.data.dto.FixitQuestionDto?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items.
        val dto = items[i]
        FixitCard(dto = dto, onEdit = { editing.value = dto }, onDelete = { removeTarget.value = dto })
    }
}
