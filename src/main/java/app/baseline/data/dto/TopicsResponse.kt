/*
 * Wraps a list of TopicDto under a single topics field.
 */
package app.baseline.data.dto

data class TopicsResponse(val topics: List<TopicDto>)
