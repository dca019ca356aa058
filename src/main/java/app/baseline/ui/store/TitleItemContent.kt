/*
 * Draws one row of a lazy list of wearable titles and marks it worn when the equipped titleKey
 * equals its key.
 */
package app.baseline.ui.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import app.baseline.data.dto.WearableTitleDto

class TitleItemContent(
    private val items: List<Any>,
    private val viewModel: EmporiumViewModel,
    private val uiState: State<Any>,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // This cast throws if the item at this index is not a WearableTitleDto.
        val title = items[index] as WearableTitleDto
        val worn = emporiumState(uiState).equipped["titleKey"] == title.key
        // The callback is remembered, so recomposition reuses it until the view model or title
        // changes.
        val onToggle = remember(viewModel, title) { ToggleTitleAction(viewModel, title) }
        TitleRow(title, worn, onToggle)
    }
}
