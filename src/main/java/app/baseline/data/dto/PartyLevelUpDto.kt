package app.baseline.data.dto

/**
 * A player crossed a level boundary.
 */
data class PartyLevelUpDto(
    val userId: String,
    val displayName: String,
    val level: Int,
)
