/*
 * Single-argument callback passing a frame key, which may be null, to the view model's
 * equipCardFrame.
 */
package app.baseline.ui.store

internal class EquipCardFrameRef(private val viewModel: EmporiumViewModel) : (String?) -> Unit {
    override fun invoke(frameKey: String?) = viewModel.equipCardFrame(frameKey)
}
