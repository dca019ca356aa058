/*
 * Wraps a non-null list of FixitQuestionDto items, which may be empty.
 */
package app.baseline.data.dto

data class FixitResponse(val questions: List<FixitQuestionDto>)
