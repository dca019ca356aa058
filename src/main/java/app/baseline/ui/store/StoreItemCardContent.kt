package app.baseline.ui.store

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import app.baseline.data.dto.StoreItemDto
import app.baseline.ui.theme.QuizzieColors

/** Column content of a store item card; the body lives in the Emporium screen file. */
class StoreItemCardContent(
    private val item: StoreItemDto,
    private val enabled: Boolean,
    private val onSelect: () -> Unit,
    private val colors: QuizzieColors,
    private val onAction: () -> Unit,
    private val owned: Boolean,
    private val index: Int,
    private val previewing: Boolean
) : (ColumnScope, Composer, Int) -> Unit {
  /**
   * The composer and changed mask pass through unchanged, so the body takes part in the caller's
   * composition and skips recomposition by the caller's flags.
   */
  override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) =
      storeItemCardBody(item, enabled, onSelect, colors, onAction, owned, index, previewing, scope, composer, changed)
}
