/*
 * Holds one question served to the client, with its answer options and time limit in milliseconds.
 */
package app.baseline.data.dto

data class ServedQuestionDto(
    val sessionQuestionId: String,
    val index: Int,
    val format: String,
    val variety: String = "standard",
    val text: String,
    val options: List<String>,
    val timeLimitMs: Int,
)
