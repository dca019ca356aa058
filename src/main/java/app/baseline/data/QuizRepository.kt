package app.baseline.data

import app.baseline.data.dto.AnswerRequest
import app.baseline.data.dto.AnswerResponse
import app.baseline.data.dto.CompleteResponse
import app.baseline.data.dto.CreateChallengeRequest
import app.baseline.data.dto.ErrorEnvelope
import app.baseline.data.dto.FlagRequest
import app.baseline.data.dto.FlagResponse
import app.baseline.data.dto.LifelineRequest
import app.baseline.data.dto.LifelineResponse
import app.baseline.data.dto.NextQuestionsResponse
import app.baseline.data.dto.ReviewResponse
import app.baseline.data.dto.ReviveResponse
import app.baseline.data.dto.StartSessionRequest
import app.baseline.data.dto.StartSessionResponse
import app.baseline.data.dto.SummaryDto
import app.baseline.util.ApiResult
import app.baseline.util.safeCall
import com.squareup.moshi.JsonAdapter

/** Quiz session calls, with an in-memory queue of answers that could not reach the server. */
class QuizRepository(
    private val api: ApiService,
    private val errorAdapter: JsonAdapter<ErrorEnvelope>,
) {
    // Answers that hit a connectivity failure are queued FIFO and flushed at the next
    // answer or complete call.
    private val pending = ArrayDeque<Pair<String, AnswerRequest>>()

    /** A new session is a fresh run, so drop any answers queued from a previous session —
     *  otherwise [complete] would block before even attempting this one, and [flushPending]
     *  could replay stale answers. */
    suspend fun start(topicId: String, mode: String, difficulty: String): ApiResult<StartSessionResponse> {
        pending.clear()
        return safeCall(errorAdapter) { api.startSession(StartSessionRequest(topicId, mode, difficulty)) }
    }

    /**
     * Same reset as start: a daily run is a fresh session.
     */
    suspend fun startDaily(): ApiResult<StartSessionResponse> {
        pending.clear()
        return safeCall(errorAdapter) { api.startDaily() }
    }

    suspend fun createChallenge(
        opponentId: String,
        topicId: String? = null,
        difficulty: String? = null,
    ): ApiResult<StartSessionResponse> {
        pending.clear()
        return safeCall(errorAdapter) { api.createChallenge(CreateChallengeRequest(opponentId, topicId, difficulty)) }
    }

    /**
     * Playing a challenge starts its own session, so earlier queued answers are dropped.
     */
    suspend fun playChallenge(challengeId: String): ApiResult<StartSessionResponse> {
        pending.clear()
        return safeCall(errorAdapter) { api.playChallenge(challengeId) }
    }

    suspend fun next(sessionId: String) = safeCall(errorAdapter) { api.nextQuestions(sessionId) }

    suspend fun revive(sessionId: String) = safeCall(errorAdapter) { api.revive(sessionId) }

    suspend fun flag(sessionId: String, sessionQuestionId: String, reason: String) =
        safeCall(errorAdapter) { api.flag(sessionId, FlagRequest(sessionQuestionId, reason)) }

    suspend fun lifeline(sessionId: String, type: String, sessionQuestionId: String) =
        safeCall(errorAdapter) { api.lifeline(sessionId, LifelineRequest(type, sessionQuestionId)) }

    /**
     * Flushes before sending, so queued answers reach the server ahead of this one and the order
     * stays FIFO across retries.
     */
    suspend fun answer(sessionId: String, request: AnswerRequest): ApiResult<AnswerResponse> {
        flushPending()
        val result = safeCall(errorAdapter) { api.answer(sessionId, request) }
        // Only connectivity failures are queued; a server rejection is returned to the caller and
        // never retried. If the flush above stopped on a connectivity failure, this answer joins
        // the queue behind the older ones.
        if (result is ApiResult.Error && result.isConnectivity) pending += sessionId to request
        return result
    }

    suspend fun complete(sessionId: String): ApiResult<SummaryDto?> {
        flushPending()
        // A non-empty queue here means a queued answer just failed again on connectivity, so
        // completing now would score the session without it.
        if (pending.isNotEmpty()) {
            return ApiResult.Error("Can't reach the server — check your connection and try again.")
        }
        // Unwraps the summary, which may be null, so callers get the nullable summary rather than
        // the whole response envelope.
        return when (val r = safeCall(errorAdapter) { api.completeSession(sessionId) }) {
            is ApiResult.Success -> ApiResult.Success(r.data.summary)
            is ApiResult.Error -> r
        }
    }

    suspend fun review(sessionId: String) = safeCall(errorAdapter) { api.review(sessionId) }

    // Best-effort: replay queued answers in order; on the first connectivity failure stop (keeping
    // that one queued for the next flush); any other error drops the answer rather than
    // wedging the queue forever.
    private suspend fun flushPending() {
        while (pending.isNotEmpty()) {
            // Peeks instead of removing, so a connectivity failure leaves this answer at the head
            // for the next flush.
            val (queuedSessionId, queuedRequest) = pending.first()
            // Each entry carries its own session id, so an answer queued under one session is
            // replayed against that session even if a later call uses another.
            when (val r = safeCall(errorAdapter) { api.answer(queuedSessionId, queuedRequest) }) {
                is ApiResult.Success -> pending.removeFirst()
                is ApiResult.Error -> if (r.isConnectivity) return else pending.removeFirst()
            }
        }
    }
}
