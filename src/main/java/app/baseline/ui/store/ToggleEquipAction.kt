/*
 * No-argument callback that asks the view model to equip or unequip the captured store item.
 */
package app.baseline.ui.store

import app.baseline.data.dto.StoreItemDto

internal class ToggleEquipAction(private val viewModel: EmporiumViewModel, private val item: StoreItemDto) : () -> Unit {
    override fun invoke() = viewModel.toggleEquip(item)
}
