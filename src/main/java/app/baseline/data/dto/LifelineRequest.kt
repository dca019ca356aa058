/*
 * Pairs a lifeline type string with a session question id that may be null.
 */
package app.baseline.data.dto

data class LifelineRequest(val type: String, val sessionQuestionId: String?)
