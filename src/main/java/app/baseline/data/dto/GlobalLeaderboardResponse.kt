/*
 * Wraps the global board's entries as one list in a response.
 */
package app.baseline.data.dto

data class GlobalLeaderboardResponse(val entries: List<GlobalBoardEntryDto>)
