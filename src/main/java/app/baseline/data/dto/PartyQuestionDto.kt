package app.baseline.data.dto

/**
 * Question payload for a party round; elapsedMs, answeredCount and playerCount default to zero
 * when absent.
 */
data class PartyQuestionDto(
    val index: Int,
    val total: Int,
    val format: String,
    val text: String,
    val options: List<String>,
    val timeLimitMs: Int,
    // How long this question has been live.
    val elapsedMs: Int = 0,
    val answeredCount: Int = 0,
    val playerCount: Int = 0,
)
