/*
 * Carries a failure message, which defaults to a generic retry prompt.
 */
package app.baseline.data.dto

data class PartyStartFailedDto(
    val message: String = "That didn't work — try again."
)
