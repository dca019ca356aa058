/*
 * Pairs a topic name with a level; title is null unless supplied.
 */
package app.baseline.data.dto

data class TopicTitleAwardDto(val topicName: String, val level: Int, val title: String? = null)
