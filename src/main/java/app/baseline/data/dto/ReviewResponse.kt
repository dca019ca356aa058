/*
 * Pairs a topic name with a list of per-question ReviewItemDto entries.
 */
package app.baseline.data.dto

data class ReviewResponse(
    val topicName: String,
    val items: List<ReviewItemDto>,
)
