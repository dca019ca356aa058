/*
 * One ranked board row with counts and XP; assisted defaults false, title and frame null.
 */
package app.baseline.data.dto

data class DailyBoardEntryDto(
    val rank: Int,
    val displayName: String,
    val correctCount: Int,
    val xpEarned: Int,
    val isYou: Boolean,
    val assisted: Boolean = false,
    val title: String? = null,
    val frame: String? = null,
)
