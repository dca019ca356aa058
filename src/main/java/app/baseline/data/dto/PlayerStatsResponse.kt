package app.baseline.data.dto

/** Public progression snapshot for a user. */
data class PlayerStatsResponse(
    val userId: String,
    val displayName: String,
    val level: Int,
    val totalXp: Int,
    val overallRank: Int = 0,
    val isYou: Boolean,
    // Active cosmetics
    val title: String? = null,
    val frame: String? = null,
    val themeId: String? = null,
    val cardTheme: String? = null,
    val cardFrame: String? = null,
    // Specialist badge for profile display
    val specialistTopic: SpecialistTopicDto? = null,
    // Performance stats
    val answered: Int,
    val correct: Int,
    val accuracyPct: Int,
    val perfectRounds: Int,
    val bestEndlessStreak: Int,
    val topicsPlayed: Int,
    val topTopics: List<TopTopicDto> = emptyList(),
)
