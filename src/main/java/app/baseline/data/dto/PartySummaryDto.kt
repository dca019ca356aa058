/*
 * Reports party rewards and the level change; every field defaults to zero or an empty list.
 */
package app.baseline.data.dto

data class PartySummaryDto(
    val xpEarned: Int = 0,
    val giltEarned: Int = 0,
    val levelBefore: Int = 0,
    val levelAfter: Int = 0,
    val bonusXp: Int = 0,
    val unlockedThemes: List<String> = emptyList(),
    val newAchievements: List<AchievementLiteDto> = emptyList(),
    val partyAchievements: List<AchievementLiteDto> = emptyList()
)
