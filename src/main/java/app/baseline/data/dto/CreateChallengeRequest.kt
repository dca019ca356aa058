/*
 * Request naming an opponent; topic and difficulty may stay null by default.
 */
package app.baseline.data.dto

data class CreateChallengeRequest(
    val opponentId: String,
    val topicId: String? = null,
    val difficulty: String? = null,
)
