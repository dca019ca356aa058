/*
 * Pairs a voided index with an optional user id and player standings.
 */
package app.baseline.data.dto

data class PartyVoidedDto(
    val index: Int,
    val byUserId: String? = null,
    val standings: List<PartyPlayerDto> = emptyList()
)
