/*
 * Describes one question's reveal: the correct option, the players' answer results, standings, and
 * an auto-advance delay defaulting to ten seconds.
 */
package app.baseline.data.dto

data class PartyRevealDto(
    val index: Int,
    val total: Int,
    val correctIndex: Int,
    val explanation: String = "",
    val isLast: Boolean = false,
    val autoAdvanceMs: Int = 10_000,
    val answers: List<PartyRevealAnswerDto> = emptyList(),
    val standings: List<PartyPlayerDto> = emptyList(),
    val voided: Boolean = false,
)
