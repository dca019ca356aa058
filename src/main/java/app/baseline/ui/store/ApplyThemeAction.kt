/*
 * No-argument callback that applies the captured theme through the view model, passing its id and
 * name.
 */
package app.baseline.ui.store

import app.baseline.ui.theme.ThemeSpec

internal class ApplyThemeAction(private val viewModel: EmporiumViewModel, private val spec: ThemeSpec) : () -> Unit {
    override fun invoke() = viewModel.applyTheme(spec.id, spec.name)
}
