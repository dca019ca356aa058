/*
 * Reports whether an answer was correct and how many points it earned.
 */
package app.baseline.data.dto

data class PartyAnswerResponse(val correct: Boolean, val points: Int)
