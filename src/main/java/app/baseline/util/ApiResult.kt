package app.baseline.util

import app.baseline.data.dto.ErrorEnvelope
import com.squareup.moshi.JsonAdapter
import java.io.IOException
import retrofit2.HttpException

/** The outcome of one backend call: the decoded body, or a message fit to show. */
sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()

    /** [isConnectivity] is set when the server could not be reached at all. */
    data class Error(val message: String, val isConnectivity: Boolean = false) : ApiResult<Nothing>() {
        /** No connection: the request never got an answer. */
        val isOffline: Boolean get() = isConnectivity
    }
}

/**
 * Runs [block] and folds its failures into [ApiResult.Error]: an HTTP error status carries the
 * server's ErrorEnvelope message, a network failure becomes a connectivity error.
 */
suspend fun <T> safeCall(errorAdapter: JsonAdapter<ErrorEnvelope>, block: suspend () -> T): ApiResult<T> =
    try {
        ApiResult.Success(block())
    } catch (e: HttpException) {
        val body = e.response()?.errorBody()?.string()
        val message = body?.let { runCatching { errorAdapter.fromJson(it) }.getOrNull()?.error?.message }
        ApiResult.Error(message ?: "Something went wrong (${e.code()}).")
    } catch (e: IOException) {
        ApiResult.Error("Can't reach the server — check your connection and try again.", isConnectivity = true)
    }
