package app.baseline.data

import android.content.Context
import app.baseline.R
import app.baseline.data.dto.ErrorEnvelope
import app.baseline.data.dto.RefreshRequest
import app.baseline.ui.feedback.Feedback
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Builds the app's single network stack and repositories once, at start-up. The base URL is the
 * `api_base_url` resource unless the system property `quizzie.baseUrl` names another server.
 */
object ServiceLocator {
    private var appContext: Context? = null

    /** The backend contract, for callers with no repository of their own (the update check). */
    lateinit var api: ApiService; private set
    lateinit var settingsStore: SettingsStore; private set
    lateinit var feedback: Feedback; private set
    lateinit var authRepository: AuthRepository; private set
    lateinit var topicRepository: TopicRepository; private set
    lateinit var quizRepository: QuizRepository; private set
    lateinit var metaRepository: MetaRepository; private set
    lateinit var profileRepository: ProfileRepository; private set
    lateinit var partyRepository: PartyRepository; private set
    lateinit var storeRepository: StoreRepository; private set

    fun init(context: Context) {
        val app = context.applicationContext
        // Calls with the same application context are no-ops, so init may be called freely. A
        // different context rebuilds the whole stack and replaces every repository.
        if (appContext === app) return
        appContext = app
        // A set system property wins over the resource value.
        val baseUrl = System.getProperty("quizzie.baseUrl") ?: app.getString(R.string.api_base_url)
        val tokenStore = TokenStore(app)
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val errorAdapter = moshi.adapter(ErrorEnvelope::class.java)
        // On a 401 the refresh token buys a new pair and the request is sent once more; a request
        // that raced another one's refresh is resent with the pair that refresh already stored.
        val refresher = Authenticator { _, response ->
            synchronized(tokenStore) {
                // This is the token as actually sent, without its "Bearer " prefix, so it can be
                // compared with the stored token below.
                val sent = response.request.header("Authorization")?.removePrefix("Bearer ")
                val current = tokenStore.accessToken
                val refresh = tokenStore.refreshToken
                // If the refresh call fails or throws, access is null and the stored pair is left
                // untouched.
                val access = when {
                    // Returning null hands the 401 back to the caller. That happens when this
                    // response is already a retry, when no refresh token is stored, or when the
                    // failing call was the refresh itself, which would otherwise loop.
                    response.priorResponse != null || refresh == null ||
                        response.request.url.encodedPath.endsWith("api/auth/refresh") -> null
                    // The stored token differs from the one sent, so another request has already
                    // refreshed. Reuse its token rather than spending the refresh token again.
                    current != null && current != sent -> current
                    else -> runCatching { runBlocking { api.refresh(RefreshRequest(refresh)) } }.getOrNull()
                        ?.also { tokenStore.save(it.accessToken, it.refreshToken) }?.accessToken
                }
                access?.let { response.request.newBuilder().header("Authorization", "Bearer $it").build() }
            }
        }
        // The token is read on every request, so a pair saved by the refresher applies to later
        // calls without rebuilding the client. With no token stored, the request goes out without
        // the header.
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = tokenStore.accessToken
                val request = chain.request()
                chain.proceed(
                    if (token == null) request
                    else request.newBuilder().header("Authorization", "Bearer $token").build()
                )
            }
            .authenticator(refresher)
            .build()
        // The refresher reads api only when a 401 arrives, which is after this assignment.
        api = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(ApiService::class.java)
        settingsStore = SettingsStore(app)
        feedback = Feedback(app, settingsStore)
        authRepository = AuthRepository(api, tokenStore, errorAdapter)
        topicRepository = TopicRepository(api, errorAdapter)
        quizRepository = QuizRepository(api, errorAdapter)
        metaRepository = MetaRepository(api, errorAdapter)
        profileRepository = ProfileRepository(api, errorAdapter, settingsStore)
        // The party repository gets the same client, so its calls share the token header and
        // refresh handling.
        partyRepository = PartyRepository(api, errorAdapter, client, baseUrl, moshi)
        storeRepository = StoreRepository(api, errorAdapter)
    }
}
