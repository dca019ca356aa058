package app.baseline.data.dto

/** Someone just locked their answers in (no choice is revealed — just the count). */
data class PartyLockedDto(
    val userId: String,
    val answeredCount: Int,
    val playerCount: Int,
)
