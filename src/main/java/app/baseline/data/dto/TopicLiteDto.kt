/*
 * Keeps only the id, name and isSeed fields that TopicDto also carries.
 */
package app.baseline.data.dto

data class TopicLiteDto(val id: String, val name: String, val isSeed: Boolean)
