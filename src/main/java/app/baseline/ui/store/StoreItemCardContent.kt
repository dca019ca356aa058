package app.baseline.ui.store

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import app.baseline.data.dto.StoreItemDto
import app.baseline.ui.theme.QuizzieColors

/** Column content of a store item card; the body lives in the Emporium screen file. */
class StoreItemCardContent(
    private val item: StoreItemDto,
    private val enabled: Boolean,
    private val onBuy: () -> Unit,
    private val colors: QuizzieColors,
    private val onWear: () -> Unit,
    private val owned: Boolean,
    private val gilt: Int,
    private val worn: Boolean
) : (ColumnScope, Composer, Int) -> Unit {
  /**
   * The composer and changed mask pass through unchanged, so the body takes part in the caller's
   * composition and skips recomposition by the caller's flags.
   */
  override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) =
      storeItemCardBody(item, enabled, onBuy, colors, onWear, owned, gilt, worn, scope, composer, changed)
}
