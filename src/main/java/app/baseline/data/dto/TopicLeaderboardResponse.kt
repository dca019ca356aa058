/*
 * Bundles a topic name and board string with a list of TopicBoardEntryDto rows.
 */
package app.baseline.data.dto

data class TopicLeaderboardResponse(
    val topicName: String,
    val board: String,
    val entries: List<TopicBoardEntryDto>
)
