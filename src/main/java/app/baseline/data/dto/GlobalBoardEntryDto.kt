/*
 * Only rank, displayName, level, totalXp and isYou are required; userId and the four trailing
 * strings default to null.
 */
package app.baseline.data.dto

data class GlobalBoardEntryDto(
    val rank: Int,
    val userId: String? = null,
    val displayName: String,
    val level: Int,
    val totalXp: Int,
    val isYou: Boolean,
    val title: String? = null,
    val frame: String? = null,
    val cardTheme: String? = null,
    val cardFrame: String? = null,
)
