/*
 * Pairs a required sessionQuestionId with a reason string that may be null.
 */
package app.baseline.data.dto

data class FlagRequest(
    val sessionQuestionId: String,
    val reason: String?,
)
