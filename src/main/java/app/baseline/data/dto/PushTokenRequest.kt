package app.baseline.data.dto

/** Push-token registration. */
data class PushTokenRequest(
    val token: String?,
)
