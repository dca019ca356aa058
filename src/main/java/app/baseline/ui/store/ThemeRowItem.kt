/*
 * Renders a row for a lazy list index of themes with no store entry, so it passes a null store
 * item and is never shown as buying. A row is applied when its id matches the applied theme, and
 * it is unlocked by level alone.
 */
package app.baseline.ui.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import app.baseline.ui.theme.ThemeSpec

/** Item content for themes without a store entry; a theme is unlocked once the level reaches its minimum. */
internal class ThemeRowItem(
    private val items: List<ThemeSpec>,
    private val viewModel: EmporiumViewModel,
    private val appliedTheme: State<String?>,
    private val level: State<Int>,
    private val state: State<EmporiumState>,
) {
    @Composable
    fun LazyItemScope.invoke(
        index: Int,
    ) {
        val spec = items[index]
        val applied = spec.id == appliedTheme.value
        // For example, level 5 with a minimum of 5 is unlocked, while level 4 is not.
        val unlocked = level.value >= spec.minLevel
        val gilt = state.value.gilt
        val onToggle = remember(viewModel, spec) { ApplyThemeAction(viewModel, spec) }
        // With no store item there is nothing to buy, so purchase is a no-op, remembered so it
        // stays the same instance across recompositions.
        val onPurchase: () -> Unit = remember { {} }
        ThemeRow(
            spec = spec,
            applied = applied,
            unlocked = unlocked,
            storeItem = null,
            gilt = gilt,
            buying = false,
            onToggle = onToggle,
            onPurchase = onPurchase,
        )
    }
}
