/*
 * Carries an achievement's key, name, description and icon, all as strings.
 */
package app.baseline.data.dto

data class AchievementLiteDto(
    val key: String,
    val name: String,
    val description: String,
    val icon: String,
)
