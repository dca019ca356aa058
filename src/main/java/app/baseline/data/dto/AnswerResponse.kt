/*
 * Outcome of one answer. Only streak and sessionComplete have no defaults; every other field falls
 * back to false, -1, empty, zero or null when not supplied.
 */
package app.baseline.data.dto

data class AnswerResponse(
    val correct: Boolean = false,
    val correctIndex: Int = -1,
    val explanation: String = "",
    val xpAwarded: Int = 0,
    val streak: Int,
    val sessionComplete: Boolean,
    val summary: SummaryDto? = null,
    val alreadyAnswered: Boolean? = null,
    val awaitingRevive: Boolean? = null,
    val reviveCost: Int? = null,
    val giltBalance: Int? = null,
    val secondChance: Boolean? = null,
    val wrongIndex: Int? = null,
)
