package app.baseline.ui.fixit

internal class ShowFixitMessage(
    private val snackbarHostState: androidx.compose.material3.SnackbarHostState,
    private val msg: String
) : suspend (kotlinx.coroutines.CoroutineScope) -> kotlin.Unit {
    /**
     * The scope argument is ignored; the call suspends until the snackbar is dismissed.
     */
    override suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        snackbarHostState.showSnackbar(msg)
    }
}
