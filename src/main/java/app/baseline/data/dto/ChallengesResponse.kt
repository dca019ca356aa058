/*
 * Wraps a list of challenges, so equality compares the lists element by element.
 */
package app.baseline.data.dto

data class ChallengesResponse(val challenges: List<ChallengeDto>)
