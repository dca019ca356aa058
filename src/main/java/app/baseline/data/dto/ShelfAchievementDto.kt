/*
 * Describes one achievement and its unlock state; the threshold, unlock time and progress may each
 * be null.
 */
package app.baseline.data.dto

data class ShelfAchievementDto(
    val key: String,
    val name: String,
    val description: String,
    val icon: String,
    val type: String,
    val threshold: Int?,
    val unlocked: Boolean,
    val unlockedAt: String?,
    val progressCurrent: Int?,
)
