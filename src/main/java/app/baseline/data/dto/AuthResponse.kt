/*
 * Immutable holder pairing a user with its access and refresh tokens.
 */
package app.baseline.data.dto

data class AuthResponse(val user: UserDto, val accessToken: String, val refreshToken: String)
