/*
 * Wraps a nullable error body, so an envelope may carry no error.
 */
package app.baseline.data.dto

data class ErrorEnvelope(val error: ErrorBody?)
