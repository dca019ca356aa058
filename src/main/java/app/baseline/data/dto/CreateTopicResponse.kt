/*
 * Returns a topic, a merged flag, optional merge details and nullable achievements.
 */
package app.baseline.data.dto

data class CreateTopicResponse(
    val topic: TopicLiteDto,
    val merged: Boolean,
    val mergedFrom: String?,
    val mergeKind: String? = null,
    val newAchievements: List<AchievementLiteDto>?,
)
