/*
 * Carries the text, an option list, the index of the correct option and an explanation.
 */
package app.baseline.data.dto

data class CorrectRequest(val text: String, val options: List<String>, val correctIndex: Int, val explanation: String)
