/*
 * Wraps the party endpoints of ApiService as suspend calls whose outcomes come back as ApiResult
 * values, and turns the room's server-sent event stream into a cold Flow of PartyEvent. The REST
 * verbs share nothing but the error adapter. The stream path is: events() opens a connection on
 * the timeout-free client. Each incoming named event goes through parse(), which picks the adapter
 * built once at construction for that name. The result is pushed into the flow. Every stream end,
 * normal or failed, emits Disconnected and then closes the flow.
 */
package app.baseline.data

import app.baseline.data.dto.ErrorEnvelope
import app.baseline.data.dto.PartyAnswerRequest
import app.baseline.data.dto.PartyAnswerResponse
import app.baseline.data.dto.PartyClosedDto
import app.baseline.data.dto.PartyCountdownDto
import app.baseline.data.dto.PartyEvent
import app.baseline.data.dto.PartyJoinResponse
import app.baseline.data.dto.PartyLevelUpDto
import app.baseline.data.dto.PartyLobbyDto
import app.baseline.data.dto.PartyLockedDto
import app.baseline.data.dto.PartyPodiumDto
import app.baseline.data.dto.PartyPreparingDto
import app.baseline.data.dto.PartyQuestionDto
import app.baseline.data.dto.PartyReportRequest
import app.baseline.data.dto.PartyRevealDto
import app.baseline.data.dto.PartySettingsRequest
import app.baseline.data.dto.PartySnapshotDto
import app.baseline.data.dto.PartyStartFailedDto
import app.baseline.data.dto.PartyVoidedDto
import app.baseline.util.ApiResult
import app.baseline.util.safeCall

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * Party-lobby access: the REST verbs plus a Server-Sent-Events subscription.
 *
 * The SSE stream needs a read timeout of 0, but that must not touch the shared
 * [OkHttpClient], so the stream runs on a copy made with `newBuilder()` where
 * only the timeout differs.
 */
class PartyRepository(
    private val api: ApiService,
    private val errorAdapter: JsonAdapter<ErrorEnvelope>,
    baseClient: OkHttpClient,
    private val baseUrl: String,
    moshi: Moshi
) {
    /** An SSE connection has no end, so it must never time out on a read. */
    private val sseClient: OkHttpClient =
        baseClient.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()

    /**
     * The snapshot adapter serves the event named "room", not one named after the DTO. The others
     * match their event names one to one in parse().
     */
    private val snapshotAdapter = moshi.adapter(PartySnapshotDto::class.java)
    private val lobbyAdapter = moshi.adapter(PartyLobbyDto::class.java)
    private val preparingAdapter = moshi.adapter(PartyPreparingDto::class.java)
    private val countdownAdapter = moshi.adapter(PartyCountdownDto::class.java)
    private val questionAdapter = moshi.adapter(PartyQuestionDto::class.java)
    private val lockedAdapter = moshi.adapter(PartyLockedDto::class.java)
    private val revealAdapter = moshi.adapter(PartyRevealDto::class.java)
    private val podiumAdapter = moshi.adapter(PartyPodiumDto::class.java)
    private val levelUpAdapter = moshi.adapter(PartyLevelUpDto::class.java)
    private val voidedAdapter = moshi.adapter(PartyVoidedDto::class.java)
    private val startFailedAdapter = moshi.adapter(PartyStartFailedDto::class.java)
    private val closedAdapter = moshi.adapter(PartyClosedDto::class.java)

    /**
     * Each REST verb passes the shared errorAdapter to safeCall around a single ApiService call
     * and returns its ApiResult unchanged.
     */
    suspend fun join(code: String): ApiResult<PartyJoinResponse> =
        safeCall(errorAdapter) { api.joinParty(code) }

    suspend fun leave(code: String): ApiResult<Unit> =
        safeCall(errorAdapter) { api.leaveParty(code) }

    suspend fun updateSettings(code: String, settings: PartySettingsRequest): ApiResult<Unit> =
        safeCall(errorAdapter) { api.partySettings(code, settings) }

    suspend fun start(code: String): ApiResult<Unit> =
        safeCall(errorAdapter) { api.startParty(code) }

    /**
     * answerIndex is nullable and goes into the request as given. questionIndex names which
     * question the answer belongs to.
     */
    suspend fun answer(code: String, questionIndex: Int, answerIndex: Int?): ApiResult<PartyAnswerResponse> =
        safeCall(errorAdapter) {
            api.partyAnswer(code, PartyAnswerRequest(questionIndex, answerIndex))
        }

    /**
     * reason defaults to null, so a report can be sent with just the question index.
     */
    suspend fun report(code: String, questionIndex: Int, reason: String? = null): ApiResult<Unit> =
        safeCall(errorAdapter) {
            api.partyReport(code, PartyReportRequest(questionIndex, reason))
        }

    suspend fun next(code: String): ApiResult<Unit> =
        safeCall(errorAdapter) { api.partyNext(code) }

    suspend fun playAgain(code: String): ApiResult<Unit> =
        safeCall(errorAdapter) { api.partyAgain(code) }

    /**
     * Subscribes to the room's event stream.
     *
     * The backend sends named events (`event: room\ndata: ...`); an okhttp-sse
     * listener yields the event name and the data as separate arguments, so each
     * is routed to its own adapter here. An unknown name or unparsable data is
     * ignored rather than treated as fatal.
     */
    fun events(code: String): Flow<PartyEvent> = callbackFlow {
        // baseUrl is joined by plain concatenation. It has to end with "/" or its last segment
        // runs straight into "api".
        val request = Request.Builder()
            .url("${baseUrl}api/party/$code/events")
            .header("Accept", "text/event-stream")
            .build()
        // The factory uses sseClient, not the shared client, and the source starts connecting as
        // soon as it is created. Its callbacks run on OkHttp threads, not on the collector's
        // coroutine.
        val source = EventSources.createFactory(sseClient).newEventSource(
            request,
            object : EventSourceListener() {
                // type is null when the server sends data with no event name. parse() then returns
                // null and the message is skipped.
                override fun onEvent(
                    eventSource: EventSource,
                    id: String?,
                    type: String?,
                    data: String
                ) {
                    // Adapter exceptions on malformed JSON and null results, from an unknown name
                    // or a JSON null body, both end here as a skip. One bad message leaves the
                    // stream open.
                    val event = runCatching { parse(type, data) }.getOrNull() ?: return
                    // Blocking send makes the OkHttp thread wait for buffer space, so events are
                    // neither dropped nor reordered when the collector is slow.
                    trySendBlocking(event)
                }

                override fun onClosed(eventSource: EventSource) {
                    // Disconnected is sent before close(), because a send after the channel is
                    // closed would fail and the collector would never see it.
                    trySendBlocking(PartyEvent.Disconnected)
                    close()
                }

                override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                    // The throwable and response are not inspected, so a failed connection and a
                    // server-ended stream reach the collector as the same Disconnected event.
                    trySendBlocking(PartyEvent.Disconnected)
                    close()
                }
            }
        )
        // Closing the Flow (the caller's scope was cancelled) must drop the
        // connection too.
        awaitClose { source.cancel() }
    }

    /**
     * This maps the event name to its adapter and wraps the parsed DTO in the matching PartyEvent.
     * For example, type "reveal" gives PartyEvent.Reveal. A null or unlisted type, or data the
     * adapter reads as null, yields null.
     */
    private fun parse(type: String?, data: String): PartyEvent? = when (type) {
        "lobby" -> lobbyAdapter.fromJson(data)?.let { PartyEvent.Lobby(it) }
        "preparing" -> preparingAdapter.fromJson(data)?.let { PartyEvent.Preparing(it) }
        "countdown" -> countdownAdapter.fromJson(data)?.let { PartyEvent.Countdown(it) }
        "question" -> questionAdapter.fromJson(data)?.let { PartyEvent.Question(it) }
        "locked" -> lockedAdapter.fromJson(data)?.let { PartyEvent.Locked(it) }
        "reveal" -> revealAdapter.fromJson(data)?.let { PartyEvent.Reveal(it) }
        "podium" -> podiumAdapter.fromJson(data)?.let { PartyEvent.Podium(it) }
        "levelup" -> levelUpAdapter.fromJson(data)?.let { PartyEvent.LevelUp(it) }
        "voided" -> voidedAdapter.fromJson(data)?.let { PartyEvent.Voided(it) }
        "startFailed" -> startFailedAdapter.fromJson(data)?.let { PartyEvent.StartFailed(it) }
        "closed" -> closedAdapter.fromJson(data)?.let { PartyEvent.Closed(it) }
        "room" -> snapshotAdapter.fromJson(data)?.let { PartyEvent.Snapshot(it) }
        else -> null
    }
}
