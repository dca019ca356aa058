package app.baseline.data.dto

/** Username and password, sent to both register and login. */
data class CredsRequest(val username: String, val password: String)
