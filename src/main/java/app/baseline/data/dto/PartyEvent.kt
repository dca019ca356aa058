/*
 * Models party-session events as a closed set, each wrapping its matching DTO, so a consumer's
 * when over them can be exhaustive and read typed payloads.
 */
package app.baseline.data.dto

sealed interface PartyEvent {
    data class Snapshot(val data: PartySnapshotDto) : PartyEvent
    data class Question(val data: PartyQuestionDto) : PartyEvent
    data class Locked(val data: PartyLockedDto) : PartyEvent
    data class Reveal(val data: PartyRevealDto) : PartyEvent
    data class Voided(val data: PartyVoidedDto) : PartyEvent
    data class Podium(val data: PartyPodiumDto) : PartyEvent
    data class Closed(val data: PartyClosedDto) : PartyEvent
    data class StartFailed(val data: PartyStartFailedDto) : PartyEvent
    data class Preparing(val data: PartyPreparingDto) : PartyEvent
    data class Countdown(val data: PartyCountdownDto) : PartyEvent
    data class Lobby(val data: PartyLobbyDto) : PartyEvent
    /** A player crossed a level boundary. */
    data class LevelUp(val data: PartyLevelUpDto) : PartyEvent
    /**
     * The only case with no payload, so it is a single shared object instead of a data class.
     */
    data object Disconnected : PartyEvent
}
