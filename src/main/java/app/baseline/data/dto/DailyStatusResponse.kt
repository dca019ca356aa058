/*
 * Daily status for a date: played flag, streak, board rows, optional theme.
 */
package app.baseline.data.dto

data class DailyStatusResponse(
    val date: String,
    val played: Boolean,
    val yourStreak: Int,
    val board: List<DailyBoardEntryDto>,
    val topFlourishTheme: String? = null,
)
