/*
 * Single-argument callback passing a theme id, which may be null, to the view model's
 * equipCardTheme.
 */
package app.baseline.ui.store

internal class EquipCardThemeRef(private val viewModel: EmporiumViewModel) : (String?) -> Unit {
    override fun invoke(themeId: String?) = viewModel.equipCardTheme(themeId)
}
