/*
 * Pairs a difficulty label with its answered and correct counts.
 */
package app.baseline.data.dto

data class DifficultySplitDto(
    val difficulty: String,
    val answered: Int,
    val correct: Int,
)
