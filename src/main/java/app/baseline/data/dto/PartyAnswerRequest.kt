/*
 * Pairs a question index with an answer index that may be null.
 */
package app.baseline.data.dto

data class PartyAnswerRequest(val questionIndex: Int, val answerIndex: Int?)
