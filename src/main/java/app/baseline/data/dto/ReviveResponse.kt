package app.baseline.data.dto

/** Streak revive result. */
data class ReviveResponse(val gilt: Int, val livesUsed: Int, val streak: Int)
