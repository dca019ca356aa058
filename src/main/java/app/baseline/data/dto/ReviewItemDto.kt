package app.baseline.data.dto

// One item of a completed-session review.
data class ReviewItemDto(
    val questionId: String,
    val text: String,
    val options: List<String>,
    val yourAnswerIndex: Int?,    // null = never answered
    val correctIndex: Int,
    val explanation: String,
    val isCorrect: Boolean,
    val xpAwarded: Int,
)
