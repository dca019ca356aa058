package app.baseline.ui.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import app.baseline.data.dto.StoreItemDto
import app.baseline.ui.theme.ThemeSpec

/** Item content for the store theme list; pairs each theme with its store item, if there is one. */
internal class ThemeStoreRowItem(
    private val items: List<ThemeSpec>,
    private val viewModel: EmporiumViewModel,
    private val state: State<EmporiumState>,
    private val appliedTheme: State<String?>,
    private val ownedThemes: State<Set<String>>,
    private val confirmItem: MutableState<StoreItemDto?>,
) {
    @Composable
    fun LazyItemScope.invoke(
        index: Int,
    ) {
        val spec = items[index]
        // Linear search on each composition; the first store item with a matching theme id wins,
        // and null when none matches.
        val storeItem = state.value.items.firstOrNull { it.themeId == spec.id }
        val applied = spec.id == appliedTheme.value
        // Owned if listed locally or if its store item reports ownership.
        val owned = spec.id in ownedThemes.value || storeItem != null && storeItem.owned
        val gilt = state.value.gilt
        // Only a theme whose store item is being bought shows the buying state; with no store item
        // nothing is being bought.
        val buying = storeItem != null && state.value.buyingKey == storeItem.key
        val onToggle = remember(viewModel, spec) { ApplyThemeAction(viewModel, spec) }
        // Keyed on the store item only, so the lambda is rebuilt when the matching item changes.
        val onPurchase = remember(storeItem) {
            {
                // Without a store item there is nothing to confirm, so the click is ignored.
                if (storeItem != null) {
                    confirmItem.value = storeItem
                }
            }
        }
        ThemeRow(
            spec = spec,
            applied = applied,
            unlocked = owned,
            storeItem = storeItem,
            gilt = gilt,
            buying = buying,
            onToggle = onToggle,
            onPurchase = onPurchase,
        )
    }
}
