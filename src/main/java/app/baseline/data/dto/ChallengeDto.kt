/*
 * Challenge record whose two scores and outcome default to null when omitted, and whose createdAt
 * stays raw text.
 */
package app.baseline.data.dto

data class ChallengeDto(
    val id: String, val topicName: String, val state: String, val role: String,
    val otherName: String, val yourTurn: Boolean,
    val yourCorrect: Int? = null, val theirCorrect: Int? = null,
    val outcome: String? = null, val createdAt: String,
)
