/*
 * A no-argument function that calls load on the given view model.
 */
package app.baseline.ui.fixit

internal class FixitLoadAction(private val viewModel: FixitViewModel) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.load()
    }
}
