/*
 * Pairs the new session's metadata with its questions, each ServedQuestionDto carrying its own
 * index.
 */
package app.baseline.data.dto

data class StartSessionResponse(
    val session: SessionMetaDto,
    val questions: List<ServedQuestionDto>,
)
