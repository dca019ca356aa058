// A stand-in for the Quizzie game's server, which is not rebuilt: one small in-memory HTTP server (the JDK's
// com.sun.net.httpserver) on 127.0.0.1 that answers exactly the paths the app calls (data/ApiService.kt and the
// party event stream) in the JSON shapes of data/dto. Everything it answers is computed from what it was sent
// and what it holds. It lives in stubs/, compiled with the tests, never into the app.
package app.baseline.stub

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import kotlin.random.Random

internal typealias J = Map<String, Any?>

internal fun j(vararg pairs: Pair<String, Any?>): J = linkedMapOf(*pairs)

/** An error answered as the app's ErrorEnvelope with an HTTP error status. */
internal class ApiError(val status: Int, val code: String, override val message: String) : Exception(message)

internal class Question(
    val id: String, val topicId: String, var text: String, var options: List<String>,
    var correctIndex: Int, var explanation: String,
) {
    var removed = false
    var inFixit = false
    val reasons = mutableListOf<String>()
    val rewarded = mutableSetOf<String>()
}

internal class Topic(val id: String, val name: String, val isSeed: Boolean) {
    val questions = mutableListOf<Question>()
    /** Questions that can be served: not removed and not waiting in the fix-it queue. */
    fun live() = questions.filter { !it.removed && !it.inFixit }
}

internal class User(val id: String, val username: String, var password: String, var gilt: Int) {
    val displayName get() = username
    var xp = 0
    var themeId: String? = null
    var specialistId: String? = null
    var pushToken: String? = null
    val owned = linkedMapOf<String, Int>()
    val equipped = linkedMapOf<String, String>()
    val achievements = linkedMapOf<String, String>() // key → unlockedAt
    var answered = 0
    var correct = 0
    var rounds = 0
    var perfectRounds = 0
    var bestStreak = 0
    var bestEndlessStreak = 0
    val topicXp = linkedMapOf<String, Int>()
    val topicBestStreak = linkedMapOf<String, Int>()
    val topicAnswered = linkedMapOf<String, Int>()
    val topicCorrect = linkedMapOf<String, Int>()
    val diffAnswered = linkedMapOf<String, Int>()
    val diffCorrect = linkedMapOf<String, Int>()
    var dailyStreak = 0
    var lastDaily: LocalDate? = null
    var dailyStarted: LocalDate? = null
}

/** One question served in a session. */
internal class Item(val sqid: String, val index: Int, val q: Question) {
    var answered = false
    var answerIndex: Int? = null
    var correct = false
    var xp = 0
    var bonus = 0
    var neutralised = false
    var streakBefore = 0
    var struck = listOf<Int>()
    var secondGuess = false
}

internal class Session(
    val id: String, val user: User, val mode: String, val difficulty: String, val topic: Topic?, val topicName: String,
) {
    val items = mutableListOf<Item>()
    val pool = ArrayDeque<Question>() // endless: not yet served
    var streak = 0
    var best = 0
    var awaitingRevive = false
    var streakAtMiss = 0
    var livesUsed = 0
    var assisted = false
    var summary: J? = null
    var challenge: Challenge? = null
}

internal class Challenge(
    val id: String, val from: User, val to: User, val topic: Topic, val difficulty: String,
    val questions: List<Question>, val createdAt: String,
) {
    var fromCorrect: Int? = null
    var toCorrect: Int? = null
    var toStarted = false
    var withdrawn = false
}

internal class DailyResult(val user: User, val correct: Int, val xp: Int, val assisted: Boolean)

/** [fullPrice], when set, is the price before the item went on offer. */
internal class StoreItem(val key: String, val kind: String, val name: String, val description: String, val price: Int, val icon: String, val themeId: String? = null, val fullPrice: Int = -1)

internal class Achievement(val key: String, val name: String, val description: String, val icon: String, val type: String, val threshold: Int?, val progress: (User) -> Int? = { null })

/** One request: method, path segments, query and parsed JSON body; [on] matches a pattern with `*` segments. */
internal class Call(val method: String, val path: List<String>, val query: Map<String, String>, val body: J) {
    var args = listOf<String>()
    fun on(m: String, pattern: String): Boolean {
        val ps = pattern.split('/')
        if (m != method || ps.size != path.size) return false
        val a = mutableListOf<String>()
        for (i in ps.indices) if (ps[i] == "*") a += path[i] else if (ps[i] != path[i]) return false
        args = a
        return true
    }
    fun str(k: String) = body[k] as? String
    fun int(k: String) = (body[k] as? Number)?.toInt()
}

class StandInServer(
    var accessTokenLifetimeMs: Long = 15 * 60_000L,
    var partyDelayMs: Long = 1_500L,        // preparing / countdown step / gap before next phases
    var partyQuestionMs: Int = 20_000,      // party question time limit
    var partyRevealMs: Int = 6_000,         // reveal auto-advance
    var versionCode: Int = 1,
    var downloadUrl: String = "",
) {
    /** Gilt a new account starts with. */
    var startingGilt: Int = 300

    private var http: HttpServer? = null
    val port: Int get() = http?.address?.port ?: error("The stand-in server is not started")
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-http").apply { isDaemon = true } }
    internal val timers: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stand-in-timer").apply { isDaemon = true } }
    internal val lock = Any()
    internal val json = Moshi.Builder().build().adapter(Any::class.java)
    private val party = PartyHall(this)

    // ── state (guarded by lock) ──
    internal val users = linkedMapOf<String, User>()
    private val access = mutableMapOf<String, Pair<String, Long>>() // token → (user id, expires at)
    private val refreshTokens = mutableMapOf<String, String>()     // token → user id
    internal val topics = linkedMapOf<String, Topic>()
    private val sessions = mutableMapOf<String, Session>()
    private val challenges = linkedMapOf<String, Challenge>()
    private val daily = mutableMapOf<LocalDate, MutableList<DailyResult>>()
    private var ids = 0
    internal fun nextId(prefix: String) = "$prefix${++ids}"

    init {
        for (t in SeedQuestions.topics) {
            val topic = Topic(t.id, t.name, true)
            t.questions.forEachIndexed { i, q -> topic.questions += Question("${t.id}-${i + 1}", t.id, q.text, q.options, q.correctIndex, q.explanation) }
            topics[t.id] = topic
        }
    }

    fun start(port: Int = 0): StandInServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { handle(it) }
        server.executor = pool
        server.start()
        http = server
        return this
    }

    fun stop() {
        synchronized(lock) { party.closeAll() }
        http?.stop(0)
        timers.shutdownNow()
        pool.shutdownNow()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer().start(args.getOrNull(0)?.toIntOrNull() ?: 8080)
            println("Quizzie stand-in server listening on ${server.baseUrl}")
            Thread.currentThread().join()
        }

        internal val LEVEL_THEMES = listOf("gilded" to 1, "emerald" to 3, "ruby" to 5, "midnight" to 8, "rosegold" to 12, "aurora" to 16)
        internal val LIFELINES = listOf("fifty_fifty", "scholars_hint", "second_guess", "moment_more")
        internal val CATALOGUE = listOf(
            StoreItem("fifty_fifty", "lifeline", "Fifty-Fifty", "Strike out two wrong answers.", 25, "✂️"),
            StoreItem("scholars_hint", "lifeline", "Scholar's Hint", "Read the explanation before you answer.", 25, "📜"),
            StoreItem("second_guess", "lifeline", "Second Guess", "Your first wrong pick on a question is forgiven.", 30, "🔁"),
            StoreItem("moment_more", "lifeline", "A Moment More", "Ten more seconds on the clock.", 20, "⏳"),
            StoreItem("obsidian", "theme", "Obsidian", "A deep, dark premium theme.", 400, "🖤", "obsidian"),
            StoreItem("ivoryink", "theme", "Ivory & Ink", "A crisp paper-and-ink premium theme.", 400, "🖋️", "ivoryink"),
            StoreItem("frame_flame", "frame", "Flame Frame", "A ring of fire around your card.", 150, "🔥"),
            StoreItem("frame_crossed_swords", "frame", "Crossed Swords", "For the duellists.", 150, "⚔️"),
            StoreItem("frame_gemset", "frame", "Gemset Frame", "A ring of gems.", 150, "💎"),
            StoreItem("frame_laurel", "frame", "Laurel Frame", "A victor's laurel.", 150, "🌿"),
            StoreItem("cardback_filigree", "cardback", "Filigree Card Back", "A quilted lattice behind your card.", 120, "🪡"),
            StoreItem("cardback_constellation", "cardback", "Constellation Card Back", "A field of stars behind your card.", 120, "✨"),
            StoreItem("soundpack_hush", "soundpack", "Hush Sound Pack", "Softer sounds for quiet play.", 80, "🤫"),
            StoreItem("flame_storm", "flame", "Storm Flame", "Your streak crackles with lightning.", 100, "⚡", fullPrice = 125),
            StoreItem("flame_golden", "flame", "Golden Flame", "Your streak glitters gold.", 100, "✨"),
        )
        internal val ACHIEVEMENTS = listOf(
            Achievement("first_round", "First Steps", "Finish your first round.", "🥚", "milestone", null),
            Achievement("correct_1", "Bright Spark", "Answer a question correctly.", "💡", "count", 1) { it.correct },
            Achievement("correct_4", "Bookworm", "Answer four questions correctly.", "📚", "count", 4) { it.correct },
            Achievement("streak_5", "On Fire", "Get five right in a row.", "🔥", "streak", 5) { it.bestStreak },
            Achievement("perfect_round", "Flawless", "Answer every question of a round correctly.", "⭐", "milestone", null),
            Achievement("specialist_perfect", "Top of the Class", "Play a perfect round in your specialist topic.", "🎓", "milestone", null),
            Achievement("first_topic", "Trailblazer", "Create a new topic.", "🧭", "milestone", null),
            Achievement("daily_1", "Early Riser", "Play a daily challenge.", "📅", "milestone", null),
            Achievement("duel_win", "Duellist", "Win a duel.", "⚔️", "milestone", null),
            Achievement("fixer", "Fixer", "Mend a question in the fix-it queue.", "🔧", "milestone", null),
        )
        internal fun levelStart(level: Int) = 50 * level * (level - 1)
        internal fun levelOf(xp: Int): Int { var l = 1; while (xp >= levelStart(l + 1)) l++; return l }
    }

    // ── HTTP ──

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trim('/').split('/')
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val text = ex.requestBody.readBytes().decodeToString()
            @Suppress("UNCHECKED_CAST")
            val body = if (text.isBlank()) emptyMap() else runCatching { json.fromJson(text) as J }
                .getOrElse { throw ApiError(400, "bad_request", "That request wasn't valid JSON.") }
            val call = Call(ex.requestMethod, path, query, body)
            val auth = ex.requestHeaders.getFirst("Authorization")
            if (call.on("GET", "api/party/*/events")) {
                val user = synchronized(lock) { authed(auth) }
                party.stream(ex, user, call.args[0].uppercase())
                return
            }
            val result = synchronized(lock) { route(call, auth) }
            send(ex, 200, if (result is String) result else json.toJson(result))
        } catch (e: ApiError) {
            send(ex, e.status, json.toJson(j("error" to j("code" to e.code, "message" to e.message))))
        } catch (e: Exception) {
            send(ex, 500, json.toJson(j("error" to j("code" to "server_error", "message" to "The stand-in server tripped: $e"))))
        }
    }

    private fun send(ex: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun authed(header: String?): User {
        val token = header?.removePrefix("Bearer ")?.trim()
        val (uid, expires) = token?.let { access[it] } ?: throw ApiError(401, "unauthorized", "Please sign in again.")
        if (System.currentTimeMillis() >= expires) {
            access.remove(token)
            throw ApiError(401, "token_expired", "Your session expired — please sign in again.")
        }
        return users.getValue(uid)
    }

    private fun route(c: Call, auth: String?): Any {
        when {
            c.on("POST", "api/auth/register") -> return register(c)
            c.on("POST", "api/auth/login") -> return login(c)
            c.on("POST", "api/auth/refresh") -> {
                val uid = refreshTokens.remove(c.str("refreshToken")) ?: throw ApiError(401, "unauthorized", "Please sign in again.")
                return tokens(users.getValue(uid))
            }
            c.on("POST", "api/auth/logout") -> { refreshTokens.remove(c.str("refreshToken")); return ok() }
            c.on("GET", "api/app/version") -> return j("versionCode" to versionCode, "url" to downloadUrl)
        }
        val u = authed(auth)
        party.route(c, u)?.let { return it }
        return when {
            c.on("GET", "api/auth/me") -> j("user" to userLite(u))
            c.on("GET", "api/topics") -> j("topics" to topics.values.map { topicDto(it, u) })
            c.on("POST", "api/topics") -> createTopic(c, u)
            c.on("GET", "api/topics/*/leaderboard") -> topicBoard(topic(c.args[0]), c.query["board"] ?: "xp", u)
            c.on("POST", "api/quiz/sessions") -> startSession(c, u)
            c.on("POST", "api/quiz/sessions/*/answer") -> answer(session(c, u), c)
            c.on("POST", "api/quiz/sessions/*/lifeline") -> lifeline(session(c, u), c)
            c.on("POST", "api/quiz/sessions/*/flag") -> flag(session(c, u), c)
            c.on("POST", "api/quiz/sessions/*/next") -> next(session(c, u))
            c.on("POST", "api/quiz/sessions/*/revive") -> revive(session(c, u))
            c.on("POST", "api/quiz/sessions/*/complete") -> j("summary" to complete(session(c, u)))
            c.on("GET", "api/quiz/sessions/*/review") -> review(session(c, u))
            c.on("POST", "api/questions/*/report") -> { toFixit(question(c.args[0]), c.str("reason") ?: "reported"); ok() }
            c.on("POST", "api/questions/*/correct") -> correctQuestion(question(c.args[0]), c, u)
            c.on("POST", "api/questions/*/remove") -> removeQuestion(question(c.args[0]), u)
            c.on("GET", "api/questions/fixit") -> j("questions" to fixitQueue().map { fixitDto(it, u) })
            c.on("GET", "api/daily") -> dailyStatus(u)
            c.on("POST", "api/daily/start") -> startDaily(u)
            c.on("GET", "api/leaderboard/global") -> j("entries" to ranked().mapIndexed { i, o ->
                j("rank" to i + 1, "userId" to o.id, "displayName" to o.displayName, "level" to levelOf(o.xp), "totalXp" to o.xp, "isYou" to (o === u)) + looks(o)
            })
            c.on("GET", "api/achievements") -> j("achievements" to ACHIEVEMENTS.map { a ->
                j("key" to a.key, "name" to a.name, "description" to a.description, "icon" to a.icon, "type" to a.type,
                    "threshold" to a.threshold, "unlocked" to (a.key in u.achievements), "unlockedAt" to u.achievements[a.key],
                    "progressCurrent" to a.progress(u)?.let { p -> minOf(p, a.threshold ?: p) })
            })
            c.on("GET", "api/challenges") -> j("challenges" to challenges.values.filter { !it.withdrawn && (it.from === u || it.to === u) }
                .reversed().map { challengeDto(it, u) })
            c.on("POST", "api/challenges") -> createChallenge(c, u)
            c.on("POST", "api/challenges/*/play") -> playChallenge(c.args[0], u)
            c.on("POST", "api/challenges/*/withdraw") -> withdraw(c.args[0], u)
            c.on("GET", "api/users/*/stats") -> playerStats(users[c.args[0]] ?: throw ApiError(404, "not_found", "No such player."), u)
            c.on("GET", "api/store") -> j("gilt" to u.gilt, "items" to CATALOGUE.map { storeDto(it, u) })
            c.on("POST", "api/store/buy") -> buy(c, u)
            c.on("PUT", "api/me/equip") -> equip(c, u)
            c.on("PUT", "api/me/specialist") -> {
                val t = topic(c.str("topicId") ?: throw ApiError(400, "bad_request", "Pick a topic for your specialism."))
                u.specialistId = t.id
                j("specialistTopic" to j("id" to t.id, "name" to t.name))
            }
            c.on("PUT", "api/me/theme") -> { u.themeId = c.str("themeId"); ok() }
            c.on("GET", "api/me/profile") -> profile(u)
            c.on("GET", "api/me/export") -> json.toJson(export(u))
            c.on("GET", "api/me/stats") -> stats(u)
            c.on("GET", "api/me/titles") -> j("titles" to u.achievements.keys.map { k -> j("key" to k, "name" to achievement(k).name) })
            c.on("PUT", "api/me/push-token") -> { u.pushToken = c.str("token"); ok() }
            else -> throw ApiError(404, "not_found", "No such endpoint.")
        }
    }

    internal fun ok() = j("ok" to true)

    // ── accounts ──

    private fun register(c: Call): J {
        val name = c.str("username")?.trim().orEmpty()
        val password = c.str("password").orEmpty()
        if (name.isBlank()) throw ApiError(400, "bad_request", "Pick a name to play under.")
        if (password.length < 4) throw ApiError(400, "weak_password", "Your password needs at least 4 characters.")
        if (users.values.any { it.username.equals(name, ignoreCase = true) }) throw ApiError(409, "name_taken", "That name is taken — try another.")
        val u = User(nextId("u"), name, password, startingGilt)
        users[u.id] = u
        return j("user" to userLite(u)) + tokens(u)
    }

    private fun login(c: Call): J {
        val name = c.str("username")?.trim().orEmpty()
        val u = users.values.firstOrNull { it.username.equals(name, ignoreCase = true) }
            ?: throw ApiError(404, "no_account", "No account goes by that name.")
        if (u.password != c.str("password")) throw ApiError(403, "wrong_password", "Wrong password — try again.")
        return j("user" to userLite(u)) + tokens(u)
    }

    private fun tokens(u: User): J {
        val a = "a." + UUID.randomUUID()
        val r = "r." + UUID.randomUUID()
        access[a] = u.id to System.currentTimeMillis() + accessTokenLifetimeMs
        refreshTokens[r] = u.id
        return j("accessToken" to a, "refreshToken" to r)
    }

    private fun userLite(u: User) = j("id" to u.id, "username" to u.username, "displayName" to u.displayName)

    internal fun ranked() = users.values.sortedWith(compareByDescending<User> { it.xp }.thenBy { it.id.drop(1).toInt() })
    internal fun rankOf(u: User) = ranked().indexOf(u) + 1

    /** The cosmetics shown beside a player on boards and cards. */
    internal fun looks(u: User) = j("title" to u.equipped["title"], "frame" to (u.equipped["cardFrame"] ?: u.equipped["frame"]),
        "cardTheme" to u.equipped["cardTheme"], "cardFrame" to u.equipped["cardFrame"])

    internal fun unlockedThemes(u: User): List<String> =
        LEVEL_THEMES.filter { it.second <= levelOf(u.xp) }.map { it.first } +
            CATALOGUE.filter { it.kind == "theme" && (u.owned[it.key] ?: 0) > 0 }.mapNotNull { it.themeId }

    private fun yourTurn(c: Challenge, u: User) = !c.withdrawn && c.to === u && c.fromCorrect != null && !c.toStarted

    private fun specialist(u: User) = u.specialistId?.let { topics[it] }

    private fun profile(u: User): J {
        val level = levelOf(u.xp)
        val spec = specialist(u)
        val mastery = spec?.let { t -> (u.topicAnswered[t.id] ?: 0).let { a -> if (a == 0) 0 else (u.topicCorrect[t.id] ?: 0) * 100 / a } }
        return j(
            "user" to j("id" to u.id, "username" to u.username, "displayName" to u.displayName, "totalXp" to u.xp,
                "level" to level, "gilt" to u.gilt, "xpIntoLevel" to u.xp - levelStart(level),
                "xpForNextLevel" to levelStart(level + 1) - levelStart(level), "overallRank" to rankOf(u), "themeId" to u.themeId,
                "specialistTopic" to spec?.let { j("id" to it.id, "name" to it.name) }, "specialistMasteryPct" to mastery,
                "dailyStreak" to dailyStreak(u)),
            "fixitCount" to fixitQueue().size,
            "pendingChallenges" to challenges.values.count { yourTurn(it, u) },
            "unlockedThemes" to unlockedThemes(u),
            "equipped" to u.equipped,
        )
    }

    private fun statBlock(u: User): J = j(
        "answered" to u.answered, "correct" to u.correct,
        "accuracyPct" to if (u.answered == 0) 0 else u.correct * 100 / u.answered,
        "perfectRounds" to u.perfectRounds, "bestEndlessStreak" to u.bestEndlessStreak,
        "topicsPlayed" to u.topicAnswered.count { it.value > 0 },
        "topTopics" to u.topicXp.entries.filter { it.value > 0 && it.key in topics }.sortedByDescending { it.value }.take(3)
            .map { j("name" to topics.getValue(it.key).name, "xp" to it.value) },
    )

    private fun stats(u: User) = statBlock(u) + j("byDifficulty" to u.diffAnswered.map { (d, n) ->
        j("difficulty" to d, "answered" to n, "correct" to (u.diffCorrect[d] ?: 0))
    })

    private fun playerStats(o: User, u: User) = statBlock(o) + looks(o) + j(
        "userId" to o.id, "displayName" to o.displayName, "level" to levelOf(o.xp), "totalXp" to o.xp,
        "overallRank" to rankOf(o), "isYou" to (o === u), "themeId" to o.themeId,
        "specialistTopic" to specialist(o)?.let { j("id" to it.id, "name" to it.name) },
    )

    private fun export(u: User) = j(
        "exportedAt" to Instant.now().toString(), "user" to userLite(u), "totalXp" to u.xp, "level" to levelOf(u.xp),
        "gilt" to u.gilt, "themeId" to u.themeId, "specialistTopicId" to u.specialistId, "owned" to u.owned,
        "equipped" to u.equipped, "achievements" to u.achievements, "stats" to stats(u), "topicXp" to u.topicXp,
        "dailyStreak" to dailyStreak(u), "pushTokenRegistered" to (u.pushToken != null),
        "challenges" to challenges.values.filter { it.from === u || it.to === u }.map { challengeDto(it, u) },
    )

    // ── achievements ──

    private fun achievement(key: String) = ACHIEVEMENTS.first { it.key == key }

    /** Unlocks each key whose condition holds and that [u] lacks; returns the new ones as AchievementLiteDto. */
    internal fun unlock(u: User, vararg conditions: Pair<String, Boolean>): List<J> =
        conditions.filter { it.second && it.first !in u.achievements }.map { (key, _) ->
            u.achievements[key] = Instant.now().toString()
            val a = achievement(key)
            j("key" to a.key, "name" to a.name, "description" to a.description, "icon" to a.icon)
        }

    /** Adds [xp] and [gilt] to [u]; returns (levelBefore, levelAfter, newly unlocked level themes). */
    internal fun reward(u: User, xp: Int, gilt: Int): Triple<Int, Int, List<String>> {
        val before = levelOf(u.xp)
        u.xp += xp
        u.gilt += gilt
        val after = levelOf(u.xp)
        return Triple(before, after, LEVEL_THEMES.filter { it.second in (before + 1)..after }.map { it.first })
    }

    // ── topics ──

    internal fun topic(id: String) = topics[id] ?: throw ApiError(404, "not_found", "No such topic.")

    private fun topicDto(t: Topic, u: User) = j("id" to t.id, "name" to t.name, "isSeed" to t.isSeed,
        "questionCount" to t.questions.count { !it.removed }, "yourXp" to (u.topicXp[t.id] ?: 0),
        "yourBestStreak" to (u.topicBestStreak[t.id] ?: 0))

    /** True when one name is the other with a plural ending ("s" or "es"), ignoring case. */
    private fun pluralOf(a: String, b: String) = a.lowercase().let { x -> b.lowercase().let { y -> y == x + "s" || y == x + "es" || x == y + "s" || x == y + "es" } }

    /** Finds the topic [name] names (exact match, or a plural variant → "semantic"), or creates it. */
    internal fun findOrCreateTopic(name: String, forceNew: Boolean): Triple<Topic, Boolean, String?> {
        topics.values.firstOrNull { it.name.equals(name, ignoreCase = true) }?.let { return Triple(it, false, null) }
        if (!forceNew) topics.values.firstOrNull { pluralOf(it.name, name) }?.let { return Triple(it, false, "semantic") }
        val t = Topic(nextId("topic-"), name, false)
        SeedQuestions.generate(name).forEachIndexed { i, q -> t.questions += Question("${t.id}-${i + 1}", t.id, q.text, q.options, q.correctIndex, q.explanation) }
        topics[t.id] = t
        return Triple(t, true, null)
    }

    private fun createTopic(c: Call, u: User): J {
        val name = c.str("name")?.trim().orEmpty()
        if (name.length < 2) throw ApiError(400, "bad_request", "Give the topic a name of at least two letters.")
        val (t, created, kind) = findOrCreateTopic(name, c.body["forceNew"] == true)
        return j("topic" to j("id" to t.id, "name" to t.name, "isSeed" to t.isSeed), "merged" to !created,
            "mergedFrom" to if (created) null else name, "mergeKind" to kind,
            "newAchievements" to unlock(u, "first_topic" to created))
    }

    private fun topicBoard(t: Topic, board: String, u: User): J {
        val values = when (board) {
            "xp" -> users.values.associateWith { it.topicXp[t.id] ?: 0 }
            "streak" -> users.values.associateWith { it.topicBestStreak[t.id] ?: 0 }
            else -> throw ApiError(400, "bad_request", "Unknown board \"$board\".")
        }.filter { it.value > 0 }.entries.sortedByDescending { it.value }
        return j("topicName" to t.name, "board" to board, "entries" to values.mapIndexed { i, (o, v) ->
            j("rank" to i + 1, "userId" to o.id, "displayName" to o.displayName, "value" to v, "level" to levelOf(o.xp),
                "isYou" to (o === u), "isSpecialist" to (o.specialistId == t.id)) + looks(o)
        })
    }

    // ── quiz sessions ──

    private fun session(c: Call, u: User): Session =
        sessions[c.args[0]]?.takeIf { it.user === u } ?: throw ApiError(404, "not_found", "No such session.")

    private fun timeLimit(difficulty: String) = when (difficulty) { "easy" -> 30_000; "hard" -> 15_000; else -> 20_000 }

    private fun served(s: Session, qs: List<Question>) = qs.map { q ->
        val item = Item(nextId("sq"), s.items.size, q).also { s.items += it }
        j("sessionQuestionId" to item.sqid, "index" to item.index, "format" to "mcq", "variety" to "standard",
            "text" to q.text, "options" to q.options, "timeLimitMs" to timeLimit(s.difficulty))
    }

    private fun open(u: User, mode: String, difficulty: String, topic: Topic?, name: String, qs: List<Question>, first: Int): Pair<Session, J> {
        val s = Session(nextId("s"), u, mode, difficulty, topic, name)
        sessions[s.id] = s
        s.pool.addAll(qs.drop(first))
        val questions = served(s, qs.take(first))
        return s to j("session" to j("id" to s.id, "mode" to mode, "difficulty" to difficulty, "topicId" to topic?.id, "topicName" to name),
            "questions" to questions)
    }

    private fun startSession(c: Call, u: User): J {
        val t = topic(c.str("topicId").orEmpty())
        val mode = c.str("mode") ?: "round"
        val qs = t.live().shuffled()
        if (qs.isEmpty()) throw ApiError(409, "no_questions", "${t.name} has no questions to play right now.")
        return if (mode == "endless") open(u, mode, c.str("difficulty") ?: "normal", t, t.name, qs, 5).second
        else open(u, mode, c.str("difficulty") ?: "normal", t, t.name, qs.take(10), 10).second
    }

    private fun item(s: Session, sqid: String?) =
        s.items.firstOrNull { it.sqid == sqid } ?: throw ApiError(404, "not_found", "That question isn't part of this session.")

    private fun finished(s: Session) = s.items.all { it.answered } && s.pool.isEmpty()

    private fun answer(s: Session, c: Call): J {
        val it = item(s, c.str("sessionQuestionId"))
        val pick = c.int("answerIndex")
        if (it.answered) return j("correct" to it.correct, "correctIndex" to it.q.correctIndex, "explanation" to it.q.explanation,
            "xpAwarded" to it.xp + it.bonus, "streak" to s.streak, "sessionComplete" to finished(s), "alreadyAnswered" to true)
        if (s.summary != null) throw ApiError(409, "session_over", "This session is already over.")
        if (s.awaitingRevive) throw ApiError(409, "awaiting_revive", "Revive or end the run first.")
        if (pick != null && pick != it.q.correctIndex && it.secondGuess) {
            it.secondGuess = false
            it.struck = it.struck + pick
            return j("correct" to false, "xpAwarded" to 0, "streak" to s.streak, "sessionComplete" to false, "secondChance" to true, "wrongIndex" to pick)
        }
        it.answered = true
        it.answerIndex = pick
        it.correct = pick == it.q.correctIndex
        it.streakBefore = s.streak
        if (it.correct) {
            s.streak++
            s.best = maxOf(s.best, s.streak)
            it.xp = 10
            it.bonus = if (s.streak >= 3) 5 else 0
        } else {
            s.streak = 0
        }
        val out = linkedMapOf<String, Any?>("correct" to it.correct, "correctIndex" to it.q.correctIndex, "explanation" to it.q.explanation,
            "xpAwarded" to it.xp + it.bonus)
        if (!it.correct && s.mode == "endless") {
            s.awaitingRevive = true
            s.streakAtMiss = it.streakBefore
            out += j("awaitingRevive" to true, "reviveCost" to reviveCost(s), "giltBalance" to s.user.gilt)
        }
        return out + j("streak" to s.streak, "sessionComplete" to (!s.awaitingRevive && finished(s)))
    }

    private fun reviveCost(s: Session) = 20 * (s.livesUsed + 1)

    private fun revive(s: Session): J {
        if (!s.awaitingRevive || s.summary != null) throw ApiError(409, "nothing_to_revive", "There's nothing to revive.")
        val cost = reviveCost(s)
        if (s.user.gilt < cost) throw ApiError(402, "not_enough_gilt", "Not enough gilt to revive — you need $cost.")
        s.user.gilt -= cost
        s.livesUsed++
        s.awaitingRevive = false
        s.streak = s.streakAtMiss
        return j("gilt" to s.user.gilt, "livesUsed" to s.livesUsed, "streak" to s.streak)
    }

    private fun next(s: Session): J {
        if (s.mode != "endless" || s.summary != null) return j("questions" to emptyList<Any>())
        val batch = List(minOf(5, s.pool.size)) { s.pool.removeFirst() }
        return j("questions" to served(s, batch))
    }

    private fun lifeline(s: Session, c: Call): J {
        val type = c.str("type")
        if (type !in LIFELINES) throw ApiError(400, "bad_request", "Unknown lifeline.")
        val it = item(s, c.str("sessionQuestionId"))
        if (it.answered || s.summary != null) throw ApiError(409, "answered", "That question is already answered.")
        val have = s.user.owned[type] ?: 0
        if (have < 1) throw ApiError(409, "none_left", "You have none left — pick more up in the Emporium.")
        s.user.owned[type!!] = have - 1
        s.assisted = true
        val out = j("type" to type, "remaining" to have - 1)
        return out + when (type) {
            "fifty_fifty" -> j("removedIndices" to it.q.options.indices.filter { i -> i != it.q.correctIndex && i !in it.struck }.shuffled().take(2))
            "scholars_hint" -> j("explanation" to it.q.explanation)
            "second_guess" -> { it.secondGuess = true; j("armed" to true) }
            else -> j("extraMs" to 10_000)
        }
    }

    private fun flag(s: Session, c: Call): J {
        val it = item(s, c.str("sessionQuestionId"))
        val reason = c.str("reason") ?: "reported"
        toFixit(it.q, reason)
        val wrongClass = reason.lowercase().let { r -> "wrong" in r || "incorrect" in r }
        val skipped = !it.answered
        if (!wrongClass && !skipped) return j("ok" to true, "neutralised" to false, "streak" to s.streak, "sessionComplete" to finished(s))
        if (skipped) it.streakBefore = s.streak
        it.answered = true
        it.neutralised = true
        if (s.items.none { o -> o.answered && o.index > it.index }) {
            s.streak = it.streakBefore
            s.awaitingRevive = false
        }
        return j("ok" to true, "skipped" to skipped, "neutralised" to true, "streak" to s.streak, "sessionComplete" to finished(s))
    }

    private fun review(s: Session) = j("topicName" to s.topicName, "items" to s.items.filter { it.answered || s.mode != "endless" }.map {
        j("questionId" to it.q.id, "text" to it.q.text, "options" to it.q.options, "yourAnswerIndex" to it.answerIndex,
            "correctIndex" to it.q.correctIndex, "explanation" to it.q.explanation, "isCorrect" to (it.correct && !it.neutralised),
            "xpAwarded" to if (it.neutralised) 0 else it.xp + it.bonus)
    })

    private fun complete(s: Session): J {
        s.summary?.let { return it }
        val u = s.user
        val counted = s.items.filter { it.answered && !it.neutralised }
        val correct = counted.count { it.correct }
        val base = counted.sumOf { it.xp }
        val bonus = counted.sumOf { it.bonus }
        val perfect = s.mode != "endless" && counted.isNotEmpty() && correct == s.items.count { !it.neutralised }
        val perfectBonus = if (perfect) 25 else 0
        val (before, after, themes) = reward(u, base + bonus + perfectBonus, 2 * correct + if (perfect) 10 else 0)
        u.answered += counted.size
        u.correct += correct
        u.diffAnswered.merge(s.difficulty, counted.size, Int::plus)
        u.diffCorrect.merge(s.difficulty, correct, Int::plus)
        for (it in counted) {
            u.topicAnswered.merge(it.q.topicId, 1, Int::plus)
            u.topicCorrect.merge(it.q.topicId, if (it.correct) 1 else 0, Int::plus)
            u.topicXp.merge(it.q.topicId, it.xp + it.bonus, Int::plus)
        }
        s.topic?.let { t -> u.topicXp.merge(t.id, perfectBonus, Int::plus); u.topicBestStreak.merge(t.id, s.best, ::maxOf) }
        u.bestStreak = maxOf(u.bestStreak, s.best)
        if (s.mode == "endless") u.bestEndlessStreak = maxOf(u.bestEndlessStreak, s.best)
        if (perfect) u.perfectRounds++
        if (counted.isNotEmpty()) u.rounds++
        if (s.mode == "daily") {
            val today = today()
            daily.getOrPut(today) { mutableListOf() } += DailyResult(u, correct, base + bonus + perfectBonus, s.assisted)
            if (u.lastDaily != today) u.dailyStreak = if (u.lastDaily == today.minusDays(1)) u.dailyStreak + 1 else 1
            u.lastDaily = today
        }
        var won = false
        s.challenge?.let { ch ->
            if (ch.from === u) ch.fromCorrect = correct else ch.toCorrect = correct
            val a = ch.fromCorrect
            val b = ch.toCorrect
            if (a != null && b != null && a != b) {
                val winner = if (a > b) ch.from else ch.to
                won = winner === u
                if (!won) unlock(winner, "duel_win" to true)
            }
        }
        val news = unlock(u, "first_round" to (u.rounds > 0), "correct_1" to (u.correct >= 1), "correct_4" to (u.correct >= 4),
            "streak_5" to (u.bestStreak >= 5), "perfect_round" to perfect,
            "specialist_perfect" to (perfect && s.topic != null && s.topic.id == u.specialistId),
            "daily_1" to (s.mode == "daily" && counted.isNotEmpty()), "duel_win" to won)
        val summary = j("correctCount" to correct, "questionCount" to if (s.mode == "endless") counted.size else s.items.count { !it.neutralised },
            "bestStreak" to s.best, "xpEarned" to base + bonus + perfectBonus,
            "breakdown" to j("baseXp" to base, "bonusXp" to bonus, "perfectBonus" to perfectBonus),
            "levelBefore" to before, "levelAfter" to after, "giltEarned" to 2 * correct + if (perfect) 10 else 0,
            "unlockedThemes" to themes, "newAchievements" to news)
        s.summary = summary
        s.awaitingRevive = false
        return summary
    }

    // ── daily ──

    private fun today() = LocalDate.now(ZoneOffset.UTC)

    private fun dailyStreak(u: User) = if (u.lastDaily != null && u.lastDaily!! >= today().minusDays(1)) u.dailyStreak else 0

    /** Today's set: the same ten seed questions for everyone, picked from the date. */
    private fun dailySet(date: LocalDate) =
        topics.values.filter { it.isSeed }.flatMap { it.questions }.shuffled(Random(date.toEpochDay())).filter { !it.removed }.take(10)

    private fun startDaily(u: User): J {
        val today = today()
        if (u.dailyStarted == today) throw ApiError(409, "already_played", "You've played today's daily — come back tomorrow.")
        u.dailyStarted = today
        return open(u, "daily", "normal", null, "Daily Challenge", dailySet(today), 10).second
    }

    private fun dailyStatus(u: User): J {
        val board = daily[today()].orEmpty().sortedWith(compareByDescending<DailyResult> { it.correct }.thenByDescending { it.xp })
        return j("date" to today().toString(), "played" to (u.dailyStarted == today()), "yourStreak" to dailyStreak(u),
            "board" to board.mapIndexed { i, r ->
                j("rank" to i + 1, "displayName" to r.user.displayName, "correctCount" to r.correct, "xpEarned" to r.xp,
                    "isYou" to (r.user === u), "assisted" to r.assisted, "title" to r.user.equipped["title"], "frame" to looks(r.user)["frame"])
            }, "topFlourishTheme" to board.firstOrNull()?.user?.themeId)
    }

    // ── duels ──

    private fun challengeDto(c: Challenge, u: User): J {
        val mine = c.from === u
        val your = if (mine) c.fromCorrect else c.toCorrect
        val their = if (mine) c.toCorrect else c.fromCorrect
        val done = your != null && their != null
        return j("id" to c.id, "topicName" to c.topic.name,
            "state" to when { c.withdrawn -> "withdrawn"; done -> "complete"; c.fromCorrect == null -> "pending"; else -> "open" },
            "role" to if (mine) "challenger" else "opponent", "otherName" to (if (mine) c.to else c.from).displayName,
            "yourTurn" to yourTurn(c, u), "yourCorrect" to your, "theirCorrect" to their,
            "outcome" to if (!done) null else when { your!! > their!! -> "won"; your < their -> "lost"; else -> "draw" },
            "createdAt" to c.createdAt)
    }

    private fun createChallenge(c: Call, u: User): J {
        val opponent = users[c.str("opponentId")] ?: throw ApiError(404, "not_found", "No such player.")
        if (opponent === u) throw ApiError(400, "bad_request", "You can't duel yourself.")
        val t = c.str("topicId")?.let { topic(it) } ?: specialist(opponent)
            ?: throw ApiError(409, "no_specialism", "${opponent.displayName} hasn't picked a specialism — pick a topic instead.")
        val qs = t.live().shuffled().take(10)
        if (qs.isEmpty()) throw ApiError(409, "no_questions", "${t.name} has no questions to play right now.")
        val ch = Challenge(nextId("c"), u, opponent, t, c.str("difficulty") ?: "normal", qs, Instant.now().toString())
        challenges[ch.id] = ch
        val (s, out) = open(u, "challenge", ch.difficulty, t, t.name, qs, 10)
        s.challenge = ch
        return out
    }

    private fun challenge(id: String, u: User) = challenges[id]?.takeIf { !it.withdrawn && (it.from === u || it.to === u) }
        ?: throw ApiError(404, "not_found", "No such duel.")

    private fun playChallenge(id: String, u: User): J {
        val ch = challenge(id, u)
        if (!yourTurn(ch, u)) throw ApiError(409, "not_your_turn", "It isn't your turn in this duel.")
        ch.toStarted = true
        val (s, out) = open(u, "challenge", ch.difficulty, ch.topic, ch.topic.name, ch.questions, 10)
        s.challenge = ch
        return out
    }

    private fun withdraw(id: String, u: User): J {
        val ch = challenge(id, u)
        if (ch.fromCorrect != null && ch.toCorrect != null) throw ApiError(409, "decided", "That duel is already decided.")
        ch.withdrawn = true
        return ok()
    }

    // ── fix-it queue ──

    internal fun toFixit(q: Question, reason: String) {
        if (q.removed) return
        q.inFixit = true
        q.reasons += reason
    }

    private fun question(id: String) = topics.values.flatMap { it.questions }.firstOrNull { it.id == id && !it.removed }
        ?: throw ApiError(404, "not_found", "No such question.")

    private fun fixitQueue() = topics.values.flatMap { it.questions }.filter { it.inFixit && !it.removed }

    private fun fixitDto(q: Question, u: User) = j("id" to q.id, "topicName" to topics.getValue(q.topicId).name,
        "difficulty" to "normal", "format" to "mcq", "text" to q.text, "options" to q.options, "correctIndex" to q.correctIndex,
        "explanation" to q.explanation, "reasons" to q.reasons.distinct(),
        "suspect" to q.reasons.any { "wrong" in it.lowercase() || "incorrect" in it.lowercase() },
        "alreadyRewarded" to (u.id in q.rewarded), "bounty" to 15)

    private fun mended(q: Question, u: User, xp: Int): J {
        q.inFixit = false
        q.reasons.clear()
        val award = if (q.rewarded.add(u.id)) xp else 0
        val (before, after, _) = reward(u, award, 0)
        if (award > 0) unlock(u, "fixer" to true)
        return j("ok" to true, "xpAwarded" to award, "totalXp" to u.xp, "level" to after, "leveledUp" to (after > before))
    }

    private fun correctQuestion(q: Question, c: Call, u: User): J {
        if (!q.inFixit) throw ApiError(409, "not_queued", "That question isn't waiting for a fix.")
        val text = c.str("text")?.trim().orEmpty()
        @Suppress("UNCHECKED_CAST")
        val options = (c.body["options"] as? List<Any?>).orEmpty().map { it?.toString()?.trim().orEmpty() }
        val correct = c.int("correctIndex") ?: -1
        if (text.isEmpty() || options.size < 2 || options.any { it.isEmpty() } || correct !in options.indices)
            throw ApiError(400, "bad_request", "A fix needs the question, at least two options and the right answer.")
        q.text = text
        q.options = options
        q.correctIndex = correct
        q.explanation = c.str("explanation")?.trim().orEmpty()
        return mended(q, u, 15)
    }

    private fun removeQuestion(q: Question, u: User): J {
        if (!q.inFixit) throw ApiError(409, "not_queued", "That question isn't waiting for a fix.")
        q.removed = true
        return mended(q, u, 5)
    }

    // ── store ──

    private fun storeDto(i: StoreItem, u: User): J {
        val qty = u.owned[i.key] ?: 0
        return j("key" to i.key, "kind" to i.kind, "name" to i.name, "description" to i.description, "price" to i.price,
            "icon" to i.icon, "themeId" to i.themeId, "quantity" to qty, "owned" to (i.kind != "lifeline" && qty > 0), "fullPrice" to i.fullPrice)
    }

    private fun buy(c: Call, u: User): J {
        val item = CATALOGUE.firstOrNull { it.key == c.str("itemKey") } ?: throw ApiError(404, "not_found", "No such item in the Emporium.")
        val have = u.owned[item.key] ?: 0
        if (item.kind != "lifeline" && have > 0) throw ApiError(409, "owned", "You already own ${item.name}.")
        if (u.gilt < item.price) throw ApiError(402, "not_enough_gilt", "Not enough gilt — ${item.name} costs ${item.price} and you have ${u.gilt}.")
        u.gilt -= item.price
        u.owned[item.key] = have + 1
        return j("gilt" to u.gilt, "itemKey" to item.key, "quantity" to have + 1)
    }

    private fun equip(c: Call, u: User): J {
        val slot = c.str("slot").orEmpty()
        val key = c.str("key")
        fun owns(kind: String) = CATALOGUE.any { it.key == key && it.kind == kind && (u.owned[it.key] ?: 0) > 0 }
        when {
            slot == "title" -> if (key == null) { u.equipped.remove("title"); u.equipped.remove("titleKey") } else {
                if (key !in u.achievements) throw ApiError(403, "locked", "You haven't earned that title yet.")
                u.equipped["title"] = achievement(key).name
                u.equipped["titleKey"] = key
            }
            slot != "cardTheme" && slot != "cardFrame" && CATALOGUE.none { it.kind == slot && it.kind != "lifeline" } ->
                throw ApiError(400, "bad_request", "Unknown slot \"$slot\".")
            key == null -> u.equipped.remove(slot)
            slot == "cardTheme" && key !in unlockedThemes(u) -> throw ApiError(403, "locked", "That theme isn't unlocked yet.")
            slot == "cardFrame" && !owns("frame") -> throw ApiError(403, "locked", "You don't own that frame.")
            slot != "cardTheme" && slot != "cardFrame" && !owns(slot) -> throw ApiError(403, "locked", "You don't own that yet.")
            else -> u.equipped[slot] = key
        }
        return j("equipped" to u.equipped)
    }
}
