/*
 * Carries a topic name plus a forceNew flag that defaults to false.
 */
package app.baseline.data.dto

data class CreateTopicRequest(
    val name: String,
    val forceNew: Boolean = false,
)
