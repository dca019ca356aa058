/*
 * Answer payload for one session question, where answerIndex may be null.
 */
package app.baseline.data.dto

data class AnswerRequest(
    val sessionQuestionId: String,
    val answerIndex: Int?,
    val clientTimeMs: Int,
)
