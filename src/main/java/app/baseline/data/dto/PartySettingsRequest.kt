/*
 * Holds party settings to send, each field nullable and defaulting to null.
 */
package app.baseline.data.dto

data class PartySettingsRequest(
    val topicId: String? = null,
    val topicName: String? = null,
    val difficulty: String? = null,
    val count: Int? = null
)
