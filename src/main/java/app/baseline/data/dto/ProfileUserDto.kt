package app.baseline.data.dto

/** Profile summary. */
data class ProfileUserDto(
    val id: String,
    val username: String,
    val displayName: String,
    val totalXp: Int,
    val level: Int,
    val gilt: Int,
    val xpIntoLevel: Int,
    val xpForNextLevel: Int,
    val overallRank: Int = 0,
    val themeId: String? = null,
    val specialistTopic: SpecialistTopicDto?,
    val specialistMasteryPct: Int?,
    val dailyStreak: Int,
)
