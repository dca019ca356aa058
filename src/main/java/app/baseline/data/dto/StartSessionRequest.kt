/*
 * Carries topic, mode and difficulty as plain strings; topicId is non-null here, unlike in
 * SessionMetaDto.
 */
package app.baseline.data.dto

data class StartSessionRequest(
    val topicId: String,
    val mode: String,
    val difficulty: String,
)
