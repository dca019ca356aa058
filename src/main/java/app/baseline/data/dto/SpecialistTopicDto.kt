package app.baseline.data.dto

/** The topic a player has chosen as their specialism. */
data class SpecialistTopicDto(val id: String, val name: String)
