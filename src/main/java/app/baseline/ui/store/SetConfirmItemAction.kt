/*
 * Callback that marks the captured store item as the one awaiting purchase confirmation.
 */
package app.baseline.ui.store

import androidx.compose.runtime.MutableState
import app.baseline.data.dto.StoreItemDto

internal class SetConfirmItemAction(
    private val item: StoreItemDto?,
    private val confirmItem: MutableState<StoreItemDto?>,
) : () -> Unit {
    /**
     * A null item leaves the confirmation state as it is and does not clear it.
     */
    override fun invoke() { item?.let { setConfirmItemState(confirmItem, it) } }
}
