/*
 * Captures a party's state: the lobby is always present, while question, reveal and podium stay
 * null unless supplied.
 */
package app.baseline.data.dto

data class PartySnapshotDto(
    val state: String,
    val topicName: String? = null,
    val difficulty: String = "normal",
    val count: Int = 10,
    val lobby: PartyLobbyDto,
    val question: PartyQuestionDto? = null,
    val reveal: PartyRevealDto? = null,
    val podium: PartyPodiumDto? = null
)
