/*
 * Topic record with id, name, seed flag, question count and yourXp and yourBestStreak integers.
 */
package app.baseline.data.dto

data class TopicDto(
    val id: String,
    val name: String,
    val isSeed: Boolean,
    val questionCount: Int,
    val yourXp: Int,
    val yourBestStreak: Int
)
