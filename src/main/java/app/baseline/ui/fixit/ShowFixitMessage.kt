/*
 * Suspend function that shows msg through the given snackbar host state and suspends until
 * showSnackbar returns.
 */
package app.baseline.ui.fixit

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

internal class ShowFixitMessage(
    private val snackbarHostState: SnackbarHostState,
    private val msg: String
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        snackbarHostState.showSnackbar(msg)
    }
}
