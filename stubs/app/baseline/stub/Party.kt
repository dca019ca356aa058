// Party rooms of the stand-in for the Quizzie game's server (stubs/ only): joining by a 4-letter code (an
// unknown code opens the party with the joiner as host), lobby settings, start, timed questions, reveal, podium,
// play again, reports that void a question, leaving, and the server-sent event stream of each room.
package app.baseline.stub

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

internal class PartyPlayer(val user: User) {
    var score = 0
    var correct = 0
    var streak = 0
}

internal class PartyAnswer(val index: Int?, val correct: Boolean, val points: Int, val timeMs: Int, val streak: Int)

/** One open event stream; the handler thread writes what is queued, until [PartyHall.END]. */
internal class PartyStream(val userId: String) {
    val queue = LinkedBlockingQueue<String>()
}

internal class Party(val code: String, var hostId: String) {
    val players = linkedMapOf<String, PartyPlayer>()
    var topicId: String? = null
    var topicName: String? = null
    var difficulty = "normal"
    var count = 10
    var state = "lobby"
    var playing: String? = null // name of the topic being played
    var questions = listOf<Question>()
    var qIndex = -1
    var startedAt = 0L
    val answers = mutableListOf<MutableMap<String, PartyAnswer>>()
    val voided = mutableSetOf<Int>()
    val streams = mutableListOf<PartyStream>()
    var gen = 0 // bumped on every phase change, so stale timers do nothing
    var podium: J? = null
}

internal class PartyHall(private val s: StandInServer) {
    private val parties = mutableMapOf<String, Party>()

    companion object { const val END = "\u0000end" }

    /** Answers the party REST paths; null when [c] is not one of them. Called under the server's lock. */
    fun route(c: Call, u: User): Any? {
        if (c.path.size != 4 || c.path[0] != "api" || c.path[1] != "party") return null
        val code = c.path[2].uppercase()
        if (c.on("POST", "api/party/*/join")) return join(code, u)
        val p = parties[code]?.takeIf { u.id in it.players } ?: throw ApiError(404, "not_found", "You're not in that party.")
        when {
            c.on("POST", "api/party/*/leave") -> leave(p, u)
            c.on("PUT", "api/party/*/settings") -> settings(p, u, c)
            c.on("POST", "api/party/*/start") -> start(p, u)
            c.on("POST", "api/party/*/answer") -> return answer(p, u, c)
            c.on("POST", "api/party/*/next") -> {
                host(p, u)
                if (p.state != "reveal") throw ApiError(409, "bad_state", "There's nothing to move on from yet.")
                advance(p)
            }
            c.on("POST", "api/party/*/again") -> {
                if (p.state != "podium") throw ApiError(409, "bad_state", "The game isn't over yet.")
                toLobby(p)
            }
            c.on("POST", "api/party/*/report") -> report(p, u, c)
            else -> throw ApiError(404, "not_found", "No such endpoint.")
        }
        return s.ok()
    }

    fun closeAll() {
        for (p in parties.values) {
            p.gen++
            p.streams.forEach { it.queue.offer(END) }
        }
        parties.clear()
    }

    /** Holds [ex] open as `text/event-stream`: a `room` snapshot first, then every event of the party. */
    fun stream(ex: HttpExchange, u: User, code: String) {
        val st = PartyStream(u.id)
        synchronized(s.lock) {
            val p = parties[code]
            if (p == null || u.id !in p.players) {
                st.queue.offer(event("closed", j("reason" to "That party has ended.")))
                st.queue.offer(END)
            } else {
                st.queue.offer(event("room", snapshot(p)))
                p.streams += st
                if (p.state == "lobby") emit(p, "lobby", lobby(p))
            }
        }
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        try {
            while (true) {
                val msg = st.queue.poll(15, TimeUnit.SECONDS) ?: ": ping\n\n"
                if (msg == END) break
                out.write(msg.toByteArray())
                out.flush()
            }
        } catch (_: Exception) {
        } finally {
            synchronized(s.lock) {
                parties[code]?.let { p -> if (p.streams.remove(st) && p.state == "lobby") emit(p, "lobby", lobby(p)) }
            }
            runCatching { out.close() }
            ex.close()
        }
    }

    // ── events ──

    private fun event(name: String, data: Any?) = "event: $name\ndata: ${s.json.toJson(data)}\n\n"

    private fun emit(p: Party, name: String, data: Any?) {
        val msg = event(name, data)
        p.streams.forEach { it.queue.offer(msg) }
    }

    /** Runs [action] after [ms] unless the party has moved on (or gone) by then. */
    private fun later(p: Party, ms: Long, action: () -> Unit) {
        val g = p.gen
        runCatching {
            s.timers.schedule({
                synchronized(s.lock) {
                    if (parties[p.code] === p && p.gen == g) runCatching(action).onFailure { it.printStackTrace() }
                }
            }, ms, TimeUnit.MILLISECONDS)
        }
    }

    private fun phase(p: Party, state: String) {
        p.state = state
        p.gen++
    }

    private fun playerDto(p: Party, pl: PartyPlayer, rank: Int? = null) =
        j("rank" to rank, "userId" to pl.user.id, "displayName" to pl.user.displayName) + s.looks(pl.user) + j(
            "overallRank" to s.rankOf(pl.user), "level" to StandInServer.levelOf(pl.user.xp),
            "connected" to p.streams.any { it.userId == pl.user.id }, "score" to pl.score, "correct" to pl.correct,
            "hasAnswered" to (p.state == "question" && p.answers.getOrNull(p.qIndex)?.containsKey(pl.user.id) == true))

    private fun standings(p: Party) =
        p.players.values.sortedByDescending { it.score }.mapIndexed { i, pl -> playerDto(p, pl, i + 1) }

    private fun lobby(p: Party) = j("code" to p.code, "players" to p.players.values.map { playerDto(p, it) },
        "hostUserId" to p.hostId,
        "settings" to j("topicId" to p.topicId, "topicName" to p.topicName, "difficulty" to p.difficulty, "count" to p.count),
        "minPlayers" to 2, "canStart" to (p.players.size >= 2))

    private fun questionDto(p: Party): J {
        val q = p.questions[p.qIndex]
        return j("index" to p.qIndex, "total" to p.questions.size, "format" to "mcq", "text" to q.text, "options" to q.options,
            "timeLimitMs" to s.partyQuestionMs, "elapsedMs" to (System.currentTimeMillis() - p.startedAt).toInt(),
            "answeredCount" to p.answers[p.qIndex].size, "playerCount" to p.players.size)
    }

    private fun revealDto(p: Party): J {
        val q = p.questions[p.qIndex]
        val given = p.answers[p.qIndex]
        return j("index" to p.qIndex, "total" to p.questions.size, "correctIndex" to q.correctIndex, "explanation" to q.explanation,
            "isLast" to (p.qIndex == p.questions.size - 1), "autoAdvanceMs" to s.partyRevealMs,
            "answers" to p.players.values.map { pl ->
                val a = given[pl.user.id]
                j("userId" to pl.user.id, "displayName" to pl.user.displayName, "answerIndex" to a?.index, "correct" to (a?.correct == true),
                    "points" to (a?.points ?: 0), "timeMs" to (a?.timeMs ?: 0), "streak" to (a?.streak ?: 0))
            },
            "standings" to standings(p), "voided" to (p.qIndex in p.voided))
    }

    private fun snapshot(p: Party) = j("state" to p.state, "topicName" to (p.playing ?: p.topicName), "difficulty" to p.difficulty,
        "count" to p.count, "lobby" to lobby(p),
        "question" to if (p.state == "question" || p.state == "reveal") questionDto(p) else null,
        "reveal" to if (p.state == "reveal") revealDto(p) else null,
        "podium" to if (p.state == "podium") p.podium else null)

    // ── verbs ──

    private fun host(p: Party, u: User) {
        if (p.hostId != u.id) throw ApiError(403, "not_host", "Only the host can do that.")
    }

    private fun join(code: String, u: User): J {
        if (!code.matches(Regex("[A-Z]{4}"))) throw ApiError(400, "bad_code", "Party codes are four letters.")
        val p = parties.getOrPut(code) { Party(code, u.id) }
        if (u.id !in p.players) {
            if (p.state != "lobby") throw ApiError(409, "in_progress", "That party is mid-game — wait for the next one.")
            if (p.players.size >= 8) throw ApiError(409, "full", "That party is full.")
            p.players[u.id] = PartyPlayer(u)
            emit(p, "lobby", lobby(p))
        }
        return j("ok" to true, "code" to code)
    }

    private fun leave(p: Party, u: User) {
        p.players.remove(u.id)
        p.streams.filter { it.userId == u.id }.forEach { it.queue.offer(END) }
        p.streams.removeAll { it.userId == u.id }
        if (p.players.isEmpty()) {
            p.gen++
            parties.remove(p.code)
            return
        }
        if (p.hostId == u.id) p.hostId = p.players.keys.first()
        when {
            p.state == "lobby" -> emit(p, "lobby", lobby(p))
            p.state == "question" && allAnswered(p) -> reveal(p)
            else -> emit(p, "room", snapshot(p))
        }
    }

    private fun settings(p: Party, u: User, c: Call) {
        host(p, u)
        if (p.state != "lobby") throw ApiError(409, "bad_state", "Settings can only change in the lobby.")
        val topicId = c.str("topicId")
        val name = c.str("topicName")?.trim()
        if (topicId != null) {
            val t = s.topic(topicId)
            p.topicId = t.id
            p.topicName = t.name
        } else if (name != null && name.length >= 2) {
            p.topicId = null
            p.topicName = name
        }
        c.str("difficulty")?.let { p.difficulty = it }
        c.int("count")?.let { p.count = it.coerceIn(3, 20) }
        emit(p, "lobby", lobby(p))
    }

    private fun start(p: Party, u: User) {
        host(p, u)
        if (p.state != "lobby") throw ApiError(409, "bad_state", "The game has already started.")
        if (p.players.size < 2) throw ApiError(409, "too_few", "You need at least two players to start.")
        var writing = false
        val (name, pool) = when {
            p.topicId != null -> s.topic(p.topicId!!).let { it.name to it.live() }
            p.topicName != null -> s.findOrCreateTopic(p.topicName!!, false).let { (t, created) -> writing = created; t.name to t.live() }
            else -> "Everything" to s.topics.values.filter { it.isSeed }.flatMap { it.live() }
        }
        val qs = pool.shuffled().take(p.count)
        if (qs.isEmpty()) {
            emit(p, "startFailed", j("message" to "$name has no questions to play yet — pick another topic."))
            return
        }
        p.players.values.forEach { it.score = 0; it.correct = 0; it.streak = 0 }
        p.questions = qs
        p.qIndex = -1
        p.answers.clear()
        p.voided.clear()
        p.podium = null
        p.playing = name
        phase(p, "preparing")
        emit(p, "preparing", j("topicName" to name, "difficulty" to p.difficulty, "count" to qs.size, "writing" to writing))
        later(p, s.partyDelayMs) { countdown(p, 3) }
    }

    private fun countdown(p: Party, seconds: Int) {
        phase(p, "countdown")
        emit(p, "countdown", j("seconds" to seconds, "topicName" to p.playing, "difficulty" to p.difficulty,
            "count" to p.questions.size, "players" to p.players.values.map { playerDto(p, it) }))
        later(p, s.partyDelayMs) { if (seconds > 1) countdown(p, seconds - 1) else ask(p, 0) }
    }

    private fun ask(p: Party, index: Int) {
        p.qIndex = index
        p.startedAt = System.currentTimeMillis()
        p.answers += mutableMapOf()
        phase(p, "question")
        emit(p, "question", questionDto(p))
        later(p, s.partyQuestionMs.toLong()) { reveal(p) }
    }

    private fun allAnswered(p: Party) = p.players.keys.all { it in p.answers[p.qIndex] }

    private fun answer(p: Party, u: User, c: Call): J {
        if (p.state != "question" || c.int("questionIndex") != p.qIndex) throw ApiError(409, "closed", "That question has closed.")
        val given = p.answers[p.qIndex]
        if (u.id in given) throw ApiError(409, "answered", "You've already locked in.")
        val q = p.questions[p.qIndex]
        val pick = c.int("answerIndex")
        val elapsed = (System.currentTimeMillis() - p.startedAt).toInt()
        val correct = pick == q.correctIndex
        val pl = p.players.getValue(u.id)
        pl.streak = if (correct) pl.streak + 1 else 0
        val points = if (correct) 500 + 500 * (s.partyQuestionMs - elapsed).coerceIn(0, s.partyQuestionMs) / s.partyQuestionMs else 0
        pl.score += points
        if (correct) pl.correct++
        given[u.id] = PartyAnswer(pick, correct, points, elapsed, pl.streak)
        emit(p, "locked", j("userId" to u.id, "answeredCount" to given.size, "playerCount" to p.players.size))
        if (allAnswered(p)) reveal(p)
        return j("correct" to correct, "points" to points)
    }

    private fun reveal(p: Party) {
        phase(p, "reveal")
        p.players.values.filter { it.user.id !in p.answers[p.qIndex] }.forEach { it.streak = 0 }
        emit(p, "reveal", revealDto(p))
        later(p, s.partyRevealMs.toLong()) { advance(p) }
    }

    private fun advance(p: Party) {
        if (p.qIndex + 1 < p.questions.size) ask(p, p.qIndex + 1) else podium(p)
    }

    private fun podium(p: Party) {
        phase(p, "podium")
        val standings = standings(p)
        val winnerId = standings.first()["userId"] as String
        val summaries = linkedMapOf<String, J>()
        val levelUps = mutableListOf<User>()
        for (pl in p.players.values) {
            val u = pl.user
            val bonus = if (u.id == winnerId) 25 else 0
            p.questions.forEachIndexed { i, q ->
                val a = p.answers.getOrNull(i)?.get(u.id)
                if (i in p.voided) return@forEachIndexed
                u.answered++
                u.topicAnswered.merge(q.topicId, 1, Int::plus)
                if (a?.correct == true) {
                    u.correct++
                    u.topicCorrect.merge(q.topicId, 1, Int::plus)
                    u.topicXp.merge(q.topicId, 10, Int::plus)
                }
            }
            val (before, after, themes) = s.reward(u, pl.correct * 10 + bonus, pl.correct * 2 + if (bonus > 0) 10 else 0)
            val news = s.unlock(u, "correct_1" to (u.correct >= 1), "correct_4" to (u.correct >= 4))
            summaries[u.id] = j("xpEarned" to pl.correct * 10 + bonus, "giltEarned" to pl.correct * 2 + if (bonus > 0) 10 else 0,
                "levelBefore" to before, "levelAfter" to after, "bonusXp" to bonus, "unlockedThemes" to themes,
                "newAchievements" to news, "partyAchievements" to emptyList<J>())
            if (after > before) levelUps += u
        }
        p.podium = j("winnerId" to winnerId, "bonusXp" to 25, "topicName" to p.playing, "standings" to standings, "summaries" to summaries)
        emit(p, "podium", p.podium)
        levelUps.forEach { emit(p, "levelup", j("userId" to it.id, "displayName" to it.displayName, "level" to StandInServer.levelOf(it.xp))) }
    }

    private fun toLobby(p: Party) {
        phase(p, "lobby")
        p.players.values.forEach { it.score = 0; it.correct = 0; it.streak = 0 }
        p.questions = emptyList()
        p.qIndex = -1
        p.answers.clear()
        p.voided.clear()
        p.podium = null
        p.playing = null
        emit(p, "lobby", lobby(p))
    }

    private fun report(p: Party, u: User, c: Call) {
        val i = c.int("questionIndex") ?: -1
        val open = p.state == "reveal" || p.state == "question" && i < p.qIndex
        if (!open || i !in 0..p.qIndex) throw ApiError(409, "bad_state", "That question can't be reported now.")
        if (i in p.voided) throw ApiError(409, "voided", "That question has already been set aside.")
        p.voided += i
        for ((id, a) in p.answers[i]) {
            val pl = p.players[id] ?: continue
            pl.score -= a.points
            if (a.correct) pl.correct--
        }
        s.toFixit(p.questions[i], c.str("reason") ?: "reported")
        emit(p, "voided", j("index" to i, "byUserId" to u.id, "standings" to standings(p)))
    }
}
