/*
 * Holds the screen's view model and state holders until the scaffold supplies its padding, then
 * passes them all, with padding, composer and change flags, to emporiumScaffoldBody. The states
 * are only stored here, so they are first read inside that body during composition.
 */
package app.baseline.ui.store

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.baseline.data.dto.StoreItemDto

/** Padded body of the Emporium screen; the body lives in the Emporium screen file. */
class EmporiumScaffoldContent(
    private val uiState: State<*>,
    private val viewModel: EmporiumViewModel,
    private val balanceState: State<*>,
    private val appliedThemeState: State<*>,
    private val levelState: State<*>,
    private val confirmItem: MutableState<StoreItemDto?>,
    private val sectionState: MutableIntState
) : (PaddingValues, Composer, Int) -> Unit {
  /**
   * The order must match emporiumScaffoldBody's parameters: the seven held values first, then
   * padding, composer and changed.
   */
  override fun invoke(padding: PaddingValues, composer: Composer, changed: Int) =
      emporiumScaffoldBody(uiState, viewModel, balanceState, appliedThemeState, levelState, confirmItem, sectionState,
          padding, composer, changed)
}
