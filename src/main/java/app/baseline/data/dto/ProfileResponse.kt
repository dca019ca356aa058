/*
 * Holds a user's profile with counts, unlocked themes and equipped items by slot.
 */
package app.baseline.data.dto

/**
 * Only user and unlockedThemes must be supplied; the others default to zero or empty.
 */
data class ProfileResponse(
    val user: ProfileUserDto,
    val fixitCount: Int = 0,
    val pendingChallenges: Int = 0,
    val unlockedThemes: List<String>,
    /** slot → item id */
    val equipped: Map<String, String> = emptyMap(),
)
