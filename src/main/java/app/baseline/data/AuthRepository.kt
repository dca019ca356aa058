/*
 * Turns auth endpoint calls into ApiResult values through safeCall and the shared error adapter,
 * and keeps the session in TokenStore. Register and login both pass through persistAndMap, which
 * stores tokens and the display name only on success. Logout reads the refresh token before
 * clearing the store.
 */
package app.baseline.data

import app.baseline.data.dto.AuthResponse
import app.baseline.data.dto.CredsRequest
import app.baseline.data.dto.ErrorEnvelope
import app.baseline.data.dto.LogoutRequest
import app.baseline.data.dto.UserDto
import app.baseline.util.ApiResult
import app.baseline.util.safeCall
import com.squareup.moshi.JsonAdapter

/**
 * Wraps register/login/logout. Persists tokens on success. Errors are returned
 * as ApiResult.Error unchanged.
 */
class AuthRepository(
    private val api: ApiService,
    private val tokenStore: TokenStore,
    private val errorAdapter: JsonAdapter<ErrorEnvelope>,
) {
    /**
     * Both read straight from TokenStore, so they reflect whatever the last save, displayName
     * assignment or clear left there.
     */
    fun isLoggedIn(): Boolean = tokenStore.isLoggedIn
    val displayName: String? get() = tokenStore.displayName

    suspend fun register(username: String, password: String): ApiResult<UserDto> =
        persistAndMap(safeCall(errorAdapter) { api.register(CredsRequest(username, password)) })

    suspend fun login(username: String, password: String): ApiResult<UserDto> =
        persistAndMap(safeCall(errorAdapter) { api.login(CredsRequest(username, password)) })

    suspend fun logout() {
        // Captured before the request because clear() below discards it.
        val refresh = tokenStore.refreshToken
        // Server-side logout is best effort; local tokens are cleared regardless.
        try {
            api.logout(LogoutRequest(refresh))
        } catch (e: Exception) {
        }
        tokenStore.clear()
    }

    private fun persistAndMap(res: ApiResult<AuthResponse>): ApiResult<UserDto> = when (res) {
        is ApiResult.Success -> {
            // Saved before Success is returned, so callers that see Success find the tokens
            // already stored; an Error leaves the stored tokens as they were.
            tokenStore.save(res.data.accessToken, res.data.refreshToken)
            tokenStore.displayName = res.data.user.displayName
            ApiResult.Success(res.data.user)
        }
        is ApiResult.Error -> res
    }
}
