/*
 * Wraps the screen body as a composable that takes padding. It holds the view model, coroutine
 * scope, snackbar host and shared list and edit/remove state, and passes them all with the padding
 * to FixitScreenBody.
 */
package app.baseline.ui.fixit

import androidx.compose.runtime.Composable

class FixitScreenContentLambda(
    private val model: FixitViewModel,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val editing: androidx.compose.runtime.MutableState<app.baseline.data.dto.FixitQuestionDto?>,
    private val items: androidx.compose.runtime.State<List<app.baseline.data.dto.FixitQuestionDto>>,
    private val snackbarHostState: androidx.compose.material3.SnackbarHostState,
    private val removeTarget: androidx.compose.runtime.MutableState<app.baseline.data.dto.FixitQuestionDto?>
) {
    @Composable
    operator fun invoke(padding: androidx.compose.foundation.layout.PaddingValues) {
        FixitScreenBody(model, scope, editing, items, snackbarHostState, removeTarget, padding)
    }
}
