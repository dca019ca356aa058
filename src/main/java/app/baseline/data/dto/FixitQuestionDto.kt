/*
 * Carries one question's text, options and correctIndex; reasons, suspect, alreadyRewarded and
 * bounty default to empty, false, false and 0.
 */
package app.baseline.data.dto

data class FixitQuestionDto(
    val id: String,
    val topicName: String,
    val difficulty: String,
    val format: String,
    val text: String,
    val options: List<String>,
    val correctIndex: Int,
    val explanation: String,
    val reasons: List<String> = emptyList(),
    val suspect: Boolean = false,
    val alreadyRewarded: Boolean = false,
    val bounty: Int = 0,
)
