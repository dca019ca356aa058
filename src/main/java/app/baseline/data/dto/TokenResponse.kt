package app.baseline.data.dto

/** A fresh token pair from the refresh endpoint. */
data class TokenResponse(val accessToken: String, val refreshToken: String)
