/*
 * Describes a countdown whose defaults are 3 seconds, a count of 10, no players, and a null topic
 * and difficulty.
 */
package app.baseline.data.dto

data class PartyCountdownDto(
    val seconds: Int = 3,
    val topicName: String? = null,
    val difficulty: String? = null,
    val count: Int = 10,
    val players: List<PartyPlayerDto> = emptyList(),
)
