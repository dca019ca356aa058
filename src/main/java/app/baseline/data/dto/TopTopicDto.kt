/*
 * Holds a topic name together with its integer xp value.
 */
package app.baseline.data.dto

data class TopTopicDto(val name: String, val xp: Int)
