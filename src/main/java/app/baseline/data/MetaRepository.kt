/*
 * Wraps ApiService endpoints in safeCall with the shared errorAdapter, so callers get an ApiResult
 * instead of handling failures themselves. Several methods reshape a Success before returning it.
 * List endpoints pull out the single list field from their response wrapper, action endpoints drop
 * the body and return Unit, and exportData turns the body into a String. An Error result is passed
 * through untouched in every case. The methods don't depend on each other, and the class holds no
 * state beyond its two constructor dependencies.
 */
package app.baseline.data

import app.baseline.data.dto.ChallengeDto
import app.baseline.data.dto.CorrectRequest
import app.baseline.data.dto.CorrectResponse
import app.baseline.data.dto.DailyStatusResponse
import app.baseline.data.dto.ErrorEnvelope
import app.baseline.data.dto.FixitQuestionDto
import app.baseline.data.dto.GlobalLeaderboardResponse
import app.baseline.data.dto.PlayerStatsResponse
import app.baseline.data.dto.PushTokenRequest
import app.baseline.data.dto.ReportRequest
import app.baseline.data.dto.ShelfAchievementDto
import app.baseline.data.dto.StartSessionResponse
import app.baseline.data.dto.StatsResponse
import app.baseline.data.dto.TopicLeaderboardResponse
import app.baseline.util.ApiResult
import app.baseline.util.safeCall

import com.squareup.moshi.JsonAdapter

/**
 * Collected here rather than one file per concern because each is a single endpoint
 * wrapped in `safeCall`.
 */
class MetaRepository(
    private val api: ApiService,
    private val errorAdapter: JsonAdapter<ErrorEnvelope>,
) {
    /**
     * The when covers only Success and Error; a Success becomes a new Success holding just the
     * achievements list, and an Error is handed back as the same object. For example, a payload
     * with three achievements yields Success with those three.
     */
    suspend fun achievements(): ApiResult<List<ShelfAchievementDto>> =
        safeCall(errorAdapter) { api.achievements() }
            .let { r ->
                when (r) {
                    is ApiResult.Success -> ApiResult.Success(r.data.achievements)
                    is ApiResult.Error -> r
                }
            }

    /**
     * topicId and board are forwarded as given, with no checks here.
     */
    suspend fun topicLeaderboard(topicId: String, board: String): ApiResult<TopicLeaderboardResponse> =
        safeCall(errorAdapter) { api.topicLeaderboard(topicId, board) }

    /**
     * Returns the whole response object, with no unwrapping, unlike the list endpoints.
     */
    suspend fun globalLeaderboard(): ApiResult<GlobalLeaderboardResponse> =
        safeCall(errorAdapter) { api.globalLeaderboard() }

    /**
     * userId is forwarded as given.
     */
    suspend fun playerStats(userId: String): ApiResult<PlayerStatsResponse> =
        safeCall(errorAdapter) { api.playerStats(userId) }

    /**
     * Uses the same unwrap pattern as achievements, but keeps the challenges field.
     */
    suspend fun challenges(): ApiResult<List<ChallengeDto>> =
        safeCall(errorAdapter) { api.challenges() }
            .let { r ->
                when (r) {
                    is ApiResult.Success -> ApiResult.Success(r.data.challenges)
                    is ApiResult.Error -> r
                }
            }

    /**
     * Whatever the success payload holds is dropped, so Success(Unit) tells the caller only that
     * safeCall reported success.
     */
    suspend fun withdrawChallenge(challengeId: String): ApiResult<Unit> =
        safeCall(errorAdapter) { api.withdrawChallenge(challengeId) }
            .let { r ->
                when (r) {
                    is ApiResult.Success -> ApiResult.Success(Unit)
                    is ApiResult.Error -> r
                }
            }

    /** Registers the device's push token. */
    suspend fun registerPushToken(token: String): ApiResult<Unit> =
        safeCall(errorAdapter) { api.registerPushToken(PushTokenRequest(token)) }
            .let { r ->
                when (r) {
                    is ApiResult.Success -> ApiResult.Success(Unit)
                    is ApiResult.Error -> r
                }
            }

    /**
     * Returns the full StatsResponse as safeCall produced it.
     */
    suspend fun stats(): ApiResult<StatsResponse> = safeCall(errorAdapter) { api.stats() }

    // ── The daily run ──

    /** Today's daily status. */
    suspend fun dailyStatus(): ApiResult<DailyStatusResponse> =
        safeCall(errorAdapter) { api.dailyStatus() }

    /** Starts the daily matchup. */
    suspend fun startDaily(): ApiResult<StartSessionResponse> =
        safeCall(errorAdapter) { api.startDaily() }

    // ── The 🚩 report action ───────────────

    /** Flag a question with a reason. */
    suspend fun reportQuestion(questionId: String, reason: String): ApiResult<Unit> =
        safeCall(errorAdapter) { api.reportQuestion(questionId, ReportRequest(reason)) }
            .let { r ->
                when (r) {
                    is ApiResult.Success -> ApiResult.Success(Unit)
                    is ApiResult.Error -> r
                }
            }

    // ── Fix-it queue + corrections ──

    suspend fun fixitQueue(): ApiResult<List<FixitQuestionDto>> =
        safeCall(errorAdapter) { api.fixitQueue() }
            .let { r ->
                when (r) {
                    is ApiResult.Success -> ApiResult.Success(r.data.questions)
                    is ApiResult.Error -> r
                }
            }

    /**
     * Unlike reportQuestion, this keeps the CorrectResponse body instead of reducing it to Unit.
     * req is sent unchanged.
     */
    suspend fun correctQuestion(questionId: String, req: CorrectRequest): ApiResult<CorrectResponse> =
        safeCall(errorAdapter) { api.correctQuestion(questionId, req) }

    /**
     * Returns the same CorrectResponse type as correctQuestion, so callers can handle a removal
     * result the same way as a correction result.
     */
    suspend fun removeQuestion(questionId: String): ApiResult<CorrectResponse> =
        safeCall(errorAdapter) { api.removeQuestion(questionId) }

    // ── Data export ────────────

    /** Downloads the export and returns the response body as text. */
    suspend fun exportData(): ApiResult<String> =
        safeCall(errorAdapter) { api.exportData() }
            .let { r ->
                when (r) {
                    is ApiResult.Success -> ApiResult.Success(r.data.string())
                    is ApiResult.Error -> r
                }
            }
}
