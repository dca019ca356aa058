/*
 * Renders one store card for a lazy list index, reading the shared emporium state on each call to
 * get the balance, whether this item is being bought and whether it is equipped for its kind. The
 * buy callback is built from the item and the shared confirm-item state, while the wear callback
 * goes through the view model.
 */
package app.baseline.ui.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import app.baseline.data.dto.StoreItemDto

/** Item content for the store item list; renders a `StoreCard` per item. */
internal class StoreCardItem(
    private val items: List<StoreItemDto>,
    private val viewModel: EmporiumViewModel,
    private val state: State<EmporiumState>,
    private val confirmItem: MutableState<StoreItemDto?>,
) {
    @Composable
    fun LazyItemScope.invoke(
        index: Int,
    ) {
        val item = items[index]
        val gilt = state.value.gilt
        val isBuying = state.value.buyingKey == item.key
        // An item counts as equipped only when the entry stored for its kind holds its key.
        val isEquipped = state.value.equipped[item.kind] == item.key
        // Keyed on the view model and item, so recomposing with the same item reuses the callback,
        // while a different item gets a new one.
        val onBuy = remember(viewModel, item) { SetConfirmItemAction(item, confirmItem) }
        val onWear = remember(viewModel, item) { ToggleEquipAction(viewModel, item) }
        StoreCard(
            item = item,
            gilt = gilt,
            isBuying = isBuying,
            isEquipped = isEquipped,
            onBuy = onBuy,
            onWear = onWear,
        )
    }
}
