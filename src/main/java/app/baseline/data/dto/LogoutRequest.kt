/*
 * Holds a nullable refresh token, so the request may carry none.
 */
package app.baseline.data.dto

data class LogoutRequest(val refreshToken: String?)
