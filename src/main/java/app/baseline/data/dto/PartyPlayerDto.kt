package app.baseline.data.dto

/** One player in the party. */
data class PartyPlayerDto(
    val rank: Int? = null,
    val userId: String,
    val displayName: String,
    val title: String? = null,
    val frame: String? = null,
    val cardTheme: String? = null,
    val cardFrame: String? = null,
    val overallRank: Int = 0,
    val level: Int,
    val connected: Boolean,
    val score: Int,
    val correct: Int,
    val hasAnswered: Boolean = false,
)
