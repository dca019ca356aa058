/*
 * Carries a lifeline's type and remaining count, and its four other fields default to null.
 */
package app.baseline.data.dto

data class LifelineResponse(
    val type: String,
    val remaining: Int,
    val removedIndices: List<Int>? = null,
    val extraMs: Int? = null,
    val armed: Boolean? = null,
    val explanation: String? = null,
)
