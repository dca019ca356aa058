package app.baseline.data.dto

/** Who is in the lobby right now + the party settings. */
data class PartyLobbyDto(
    val code: String,
    val players: List<PartyPlayerDto> = emptyList(),
    val hostUserId: String? = null,
    val settings: PartySettingsDto = PartySettingsDto(),
    val minPlayers: Int = 2,
    val canStart: Boolean = false,
)
