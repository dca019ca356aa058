/*
 * Describes a started session; topicId is nullable, but topicName is always non-null.
 */
package app.baseline.data.dto

data class SessionMetaDto(
    val id: String,
    val mode: String,
    val difficulty: String,
    val topicId: String?,
    val topicName: String,
)
