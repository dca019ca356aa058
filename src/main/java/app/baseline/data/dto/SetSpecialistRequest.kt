/*
 * Request body naming a specialist topic; because topicId is nullable, null is a valid value.
 */
package app.baseline.data.dto

data class SetSpecialistRequest(
    val topicId: String?,
)
