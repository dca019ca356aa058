package app.baseline.ui.store

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import app.baseline.data.dto.StoreItemDto
import app.baseline.ui.theme.QuizzieColors
import app.baseline.ui.theme.ThemeSpec

/** Column content of a theme card; the body lives in the Emporium screen file. */
class ThemeCardContent(
    private val theme: ThemeSpec,
    private val selected: Boolean,
    private val colors: QuizzieColors,
    private val unlocked: Boolean,
    private val onApply: () -> Unit,
    private val item: StoreItemDto?,
    private val onBuy: () -> Unit,
    private val buying: Boolean,
    private val gilt: Int
) : (ColumnScope, Composer, Int) -> Unit {
  /**
   * The arguments keep this class's field order, so swapping two Boolean flags would compile
   * silently.
   */
  override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) =
      themeCardBody(theme, selected, colors, unlocked, onApply, item, onBuy, buying, gilt, scope, composer, changed)
}
