/*
 * No-argument callback that asks the view model to reload the store.
 */
package app.baseline.ui.store

internal class RefreshAction(private val viewModel: EmporiumViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
