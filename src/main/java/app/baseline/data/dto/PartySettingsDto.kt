/*
 * Party settings: optional topic, default difficulty normal, default count ten.
 */
package app.baseline.data.dto

data class PartySettingsDto(
    val topicId: String? = null,
    val topicName: String? = null,
    val difficulty: String = "normal",
    val count: Int = 10,
)
