/*
 * Declares the backend's HTTP endpoints as Retrofit suspend functions, grouped into auth, topics,
 * solo quiz, question moderation, multiplayer party, social, store and profile calls. Paths have
 * no leading slash, so Retrofit resolves them against the base URL set where the Retrofit instance
 * is built. Path parameters fill the {id} or {code} segment, and request objects are sent as the
 * body through the configured converter. Quiz session calls share a session id in the path, and
 * party calls share a party code. Methods typed ResponseBody hand back the raw reply without
 * mapping.
 */
package app.baseline.data

import app.baseline.data.dto.AnswerRequest
import app.baseline.data.dto.AnswerResponse
import app.baseline.data.dto.AppVersionDto
import app.baseline.data.dto.AuthResponse
import app.baseline.data.dto.BuyRequest
import app.baseline.data.dto.BuyResponse
import app.baseline.data.dto.ChallengesResponse
import app.baseline.data.dto.CompleteResponse
import app.baseline.data.dto.CorrectRequest
import app.baseline.data.dto.CorrectResponse
import app.baseline.data.dto.CreateChallengeRequest
import app.baseline.data.dto.CreateTopicRequest
import app.baseline.data.dto.CreateTopicResponse
import app.baseline.data.dto.CredsRequest
import app.baseline.data.dto.DailyStatusResponse
import app.baseline.data.dto.EquipRequest
import app.baseline.data.dto.EquipResponse
import app.baseline.data.dto.FixitResponse
import app.baseline.data.dto.FlagRequest
import app.baseline.data.dto.FlagResponse
import app.baseline.data.dto.GlobalLeaderboardResponse
import app.baseline.data.dto.LifelineRequest
import app.baseline.data.dto.LifelineResponse
import app.baseline.data.dto.LogoutRequest
import app.baseline.data.dto.MeResponse
import app.baseline.data.dto.NextQuestionsResponse
import app.baseline.data.dto.PartyAnswerRequest
import app.baseline.data.dto.PartyAnswerResponse
import app.baseline.data.dto.PartyJoinResponse
import app.baseline.data.dto.PartyReportRequest
import app.baseline.data.dto.PartySettingsRequest
import app.baseline.data.dto.PlayerStatsResponse
import app.baseline.data.dto.ProfileResponse
import app.baseline.data.dto.PushTokenRequest
import app.baseline.data.dto.RefreshRequest
import app.baseline.data.dto.ReportRequest
import app.baseline.data.dto.ReviewResponse
import app.baseline.data.dto.ReviveResponse
import app.baseline.data.dto.SetSpecialistRequest
import app.baseline.data.dto.SetSpecialistResponse
import app.baseline.data.dto.ShelfResponse
import app.baseline.data.dto.StartSessionRequest
import app.baseline.data.dto.StartSessionResponse
import app.baseline.data.dto.StatsResponse
import app.baseline.data.dto.StoreResponse
import app.baseline.data.dto.ThemeSyncRequest
import app.baseline.data.dto.TitlesResponse
import app.baseline.data.dto.TokenResponse
import app.baseline.data.dto.TopicLeaderboardResponse
import app.baseline.data.dto.TopicsResponse
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit generates the implementation from these annotations; every method suspends, so callers
 * need a coroutine, and a non-2xx status is thrown as an HttpException instead of being returned.
 */
interface ApiService {
    // ── auth ─────────────────────────────────────────────────────────────────
    @POST("api/auth/register")
    suspend fun register(@Body body: CredsRequest): AuthResponse

    @POST("api/auth/login")
    suspend fun login(@Body body: CredsRequest): AuthResponse

    @POST("api/auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): TokenResponse

    @POST("api/auth/logout")
    suspend fun logout(@Body body: LogoutRequest): ResponseBody

    @GET("api/auth/me")
    suspend fun me(): MeResponse

    // ── topics ───────────────────────────────────────────────────────────────
    @GET("api/topics")
    suspend fun topics(): TopicsResponse

    @POST("api/topics")
    suspend fun createTopic(@Body body: CreateTopicRequest): CreateTopicResponse

    @GET("api/topics/{id}/leaderboard")
    suspend fun topicLeaderboard(
        @Path("id") topicId: String,
        @Query("board") board: String,
    ): TopicLeaderboardResponse

    // ── quiz ─────────────────────────────────────────────────────────────────
    @POST("api/quiz/sessions")
    suspend fun startSession(@Body body: StartSessionRequest): StartSessionResponse

    @POST("api/quiz/sessions/{id}/answer")
    suspend fun answer(@Path("id") sessionId: String, @Body body: AnswerRequest): AnswerResponse

    @POST("api/quiz/sessions/{id}/lifeline")
    suspend fun lifeline(@Path("id") sessionId: String, @Body body: LifelineRequest): LifelineResponse

    @POST("api/quiz/sessions/{id}/flag")
    suspend fun flag(@Path("id") sessionId: String, @Body body: FlagRequest): FlagResponse

    @POST("api/quiz/sessions/{id}/next")
    suspend fun nextQuestions(@Path("id") sessionId: String): NextQuestionsResponse

    @POST("api/quiz/sessions/{id}/revive")
    suspend fun revive(@Path("id") sessionId: String): ReviveResponse

    @POST("api/quiz/sessions/{id}/complete")
    suspend fun completeSession(@Path("id") sessionId: String): CompleteResponse

    @GET("api/quiz/sessions/{id}/review")
    suspend fun review(@Path("id") sessionId: String): ReviewResponse

    @POST("api/questions/{id}/report")
    suspend fun reportQuestion(
        @Path("id") questionId: String,
        @Body body: ReportRequest,
    ): ResponseBody

    @POST("api/questions/{id}/correct")
    suspend fun correctQuestion(
        @Path("id") questionId: String,
        @Body body: CorrectRequest,
    ): CorrectResponse

    @POST("api/questions/{id}/remove")
    suspend fun removeQuestion(@Path("id") questionId: String): CorrectResponse

    @GET("api/questions/fixit")
    suspend fun fixitQueue(): FixitResponse

    // ── party (multiplayer) ──────────────────────────────────────────────────
    @POST("api/party/{code}/join")
    suspend fun joinParty(@Path("code") code: String): PartyJoinResponse

    @POST("api/party/{code}/leave")
    suspend fun leaveParty(@Path("code") code: String): ResponseBody

    @PUT("api/party/{code}/settings")
    suspend fun partySettings(
        @Path("code") code: String,
        @Body body: PartySettingsRequest,
    ): ResponseBody

    @POST("api/party/{code}/start")
    suspend fun startParty(@Path("code") code: String): ResponseBody

    @POST("api/party/{code}/answer")
    suspend fun partyAnswer(
        @Path("code") code: String,
        @Body body: PartyAnswerRequest,
    ): PartyAnswerResponse

    @POST("api/party/{code}/next")
    suspend fun partyNext(@Path("code") code: String): ResponseBody

    @POST("api/party/{code}/again")
    suspend fun partyAgain(@Path("code") code: String): ResponseBody

    @POST("api/party/{code}/report")
    suspend fun partyReport(
        @Path("code") code: String,
        @Body body: PartyReportRequest,
    ): ResponseBody

    // ── social ───────────────────────────────────────────────────────────────
    @GET("api/daily")
    suspend fun dailyStatus(): DailyStatusResponse

    @POST("api/daily/start")
    suspend fun startDaily(): StartSessionResponse

    @GET("api/leaderboard/global")
    suspend fun globalLeaderboard(): GlobalLeaderboardResponse

    @GET("api/achievements")
    suspend fun achievements(): ShelfResponse

    @GET("api/challenges")
    suspend fun challenges(): ChallengesResponse

    @POST("api/challenges")
    suspend fun createChallenge(@Body body: CreateChallengeRequest): StartSessionResponse

    @POST("api/challenges/{id}/play")
    suspend fun playChallenge(@Path("id") challengeId: String): StartSessionResponse

    @POST("api/challenges/{id}/withdraw")
    suspend fun withdrawChallenge(@Path("id") challengeId: String)

    @GET("api/users/{id}/stats")
    suspend fun playerStats(@Path("id") userId: String): PlayerStatsResponse

    // ── store + cosmetics ────────────────────────────────────────────────────
    @GET("api/store")
    suspend fun store(): StoreResponse

    @POST("api/store/buy")
    suspend fun buyItem(@Body body: BuyRequest): BuyResponse

    @PUT("api/me/equip")
    suspend fun equip(@Body body: EquipRequest): EquipResponse

    @PUT("api/me/specialist")
    suspend fun setSpecialist(@Body body: SetSpecialistRequest): SetSpecialistResponse

    @PUT("api/me/theme")
    suspend fun syncTheme(@Body body: ThemeSyncRequest): ResponseBody

    // ── profile / meta ───────────────────────────────────────────────────────
    @GET("api/me/profile")
    suspend fun profile(): ProfileResponse

    @GET("api/me/export")
    suspend fun exportData(): ResponseBody

    @GET("api/me/stats")
    suspend fun stats(): StatsResponse

    @GET("api/me/titles")
    suspend fun titles(): TitlesResponse

    @PUT("api/me/push-token")
    suspend fun registerPushToken(@Body body: PushTokenRequest): ResponseBody

    @GET("api/app/version")
    suspend fun appVersion(): AppVersionDto
}
