/*
 * Summarizes a finished play result: correct answers out of questions, best streak, XP with its
 * breakdown, level before and after, gilt earned, unlocked themes, new achievements and topic
 * titles.
 */
package app.baseline.data.dto

data class SummaryDto(
    val correctCount: Int, val questionCount: Int, val bestStreak: Int,
    val xpEarned: Int, val breakdown: BreakdownDto,
    val levelBefore: Int, val levelAfter: Int,
    val giltEarned: Int,
    val unlockedThemes: List<String>,
    val newAchievements: List<AchievementLiteDto>,
    /** Newly awarded topic titles; empty by default. */
    val newTopicTitles: List<TopicTitleAwardDto> = emptyList(),
)
