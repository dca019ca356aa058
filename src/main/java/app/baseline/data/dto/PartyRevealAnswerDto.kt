package app.baseline.data.dto

/**
 * One player's answer on reveal; answerIndex is null when no option was chosen.
 */
data class PartyRevealAnswerDto(
    val userId: String,
    val displayName: String,
    val answerIndex: Int?,
    val correct: Boolean,
    val points: Int,
    val timeMs: Int,
    // Number of correct answers in a row.
    val streak: Int = 0,
)
