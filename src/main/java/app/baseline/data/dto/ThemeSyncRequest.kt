/*
 * Holds the single theme identifier sent to sync the selected theme.
 */
package app.baseline.data.dto

data class ThemeSyncRequest(val themeId: String)
