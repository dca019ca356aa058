package app.baseline.ui.themes

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * Keeps the launcher icon in step with the active theme.
 *
 * Each theme id maps to an alias carrying its own icon. The alias of the selected
 * theme is enabled and every other alias disabled; an unknown [themeId] falls back
 * to the Gilded alias.
 *
 * `DONT_KILL_APP` keeps the process alive while the aliases are flipped.
 *
 * The alias names must match `activity-alias` entries in AndroidManifest.xml.
 */
object LauncherIcon {

    /**
     * Keys are theme ids and values are alias suffixes; a theme missing here never gets its own
     * launcher icon.
     */
    private val aliasByTheme = mapOf(
        "gilded" to "Gilded",
        "emerald" to "Emerald",
        "ruby" to "Ruby",
        "midnight" to "Midnight",
        "rosegold" to "Rosegold",
        "aurora" to "Aurora",
        "obsidian" to "Obsidian",
        "ivoryink" to "Ivoryink",
    )

    fun apply(context: Context, themeId: String) {
        // An unknown id selects the Gilded alias, so exactly one alias always ends up enabled.
        val selected = if (themeId in aliasByTheme) themeId else "gilded"
        val pm = context.packageManager
        for ((id, alias) in aliasByTheme) {
            val component = ComponentName(context.packageName, "app.baseline.launcher.$alias")
            val desired = if (id == selected) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            } else {
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            }
            // Writing only on a mismatch skips redundant package-manager calls when the icon
            // already matches.
            if (pm.getComponentEnabledSetting(component) != desired) {
                // Aliases are toggled one by one, so during the loop two may be enabled, or none,
                // briefly.
                pm.setComponentEnabledSetting(component, desired, PackageManager.DONT_KILL_APP)
            }
        }
    }
}
