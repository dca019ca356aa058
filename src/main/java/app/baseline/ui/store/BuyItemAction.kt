/*
 * No-argument callback that asks the view model to buy the captured store item.
 */
package app.baseline.ui.store

import app.baseline.data.dto.StoreItemDto

internal class BuyItemAction(private val viewModel: EmporiumViewModel, private val item: StoreItemDto) : () -> Unit {
    override fun invoke() = viewModel.buy(item)
}
