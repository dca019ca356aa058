/*
 * Error payload with nullable code and message; either may be absent.
 */
package app.baseline.data.dto

data class ErrorBody(
    val code: String?,
    val message: String?,
)
