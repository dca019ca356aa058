/*
 * Every field has a default, so CorrectResponse() gives ok true, zero XP, level 1 and no level-up.
 */
package app.baseline.data.dto

data class CorrectResponse(val ok: Boolean = true, val xpAwarded: Int = 0, val totalXp: Int = 0, val level: Int = 1, val leveledUp: Boolean = false)
