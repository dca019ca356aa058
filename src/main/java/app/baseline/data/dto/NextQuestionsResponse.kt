/*
 * Wraps the served questions as one list in a response.
 */
package app.baseline.data.dto

data class NextQuestionsResponse(val questions: List<ServedQuestionDto>)
