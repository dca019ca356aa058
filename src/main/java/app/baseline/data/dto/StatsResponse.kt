/*
 * Carries aggregate play statistics: answer counts, accuracy, a per-difficulty split, perfect
 * rounds, best endless streak, and topic counts with top topics.
 */
package app.baseline.data.dto

data class StatsResponse(
    val answered: Int,
    val correct: Int,
    val accuracyPct: Int,
    val byDifficulty: List<DifficultySplitDto>,
    val perfectRounds: Int,
    val bestEndlessStreak: Int,
    val topicsPlayed: Int,
    val topTopics: List<TopTopicDto>,
)
