/*
 * Holds three separate integer parts: baseXp, bonusXp and perfectBonus, with no summed total.
 */
package app.baseline.data.dto

data class BreakdownDto(val baseXp: Int, val bonusXp: Int, val perfectBonus: Int)
