package app.baseline.data.dto

// One row of a topic leaderboard.
data class TopicBoardEntryDto(
    val rank: Int,
    val userId: String? = null,
    val displayName: String,
    val value: Int,
    val level: Int = 1,
    val isYou: Boolean,
    val isSpecialist: Boolean,
    val title: String? = null,
    val frame: String? = null,
    val cardTheme: String? = null,
    val cardFrame: String? = null
)
