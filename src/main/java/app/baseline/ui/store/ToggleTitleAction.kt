/*
 * No-argument callback that asks the view model to wear or remove the captured title.
 */
package app.baseline.ui.store

import app.baseline.data.dto.WearableTitleDto

internal class ToggleTitleAction(private val viewModel: EmporiumViewModel, private val title: WearableTitleDto) : () -> Unit {
    override fun invoke() = viewModel.toggleTitle(title)
}
