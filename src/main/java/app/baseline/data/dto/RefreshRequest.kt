/*
 * Carries one non-null refresh token string as a request payload.
 */
package app.baseline.data.dto

data class RefreshRequest(val refreshToken: String)
