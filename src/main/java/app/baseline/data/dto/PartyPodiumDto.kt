package app.baseline.data.dto

/** The podium: final standings + each player's round summary. */
data class PartyPodiumDto(
    val winnerId: String,
    val bonusXp: Int = 0,
    val topicName: String? = null,
    val standings: List<PartyPlayerDto> = emptyList(),
    val summaries: Map<String, PartySummaryDto> = emptyMap(),
)
