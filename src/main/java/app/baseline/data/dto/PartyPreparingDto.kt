package app.baseline.data.dto

/** Settings shown while the party is preparing. */
data class PartyPreparingDto(
    val topicName: String? = null,
    val difficulty: String? = null,
    val count: Int? = null,
    val writing: Boolean = false,
)
