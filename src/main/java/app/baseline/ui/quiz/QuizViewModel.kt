/*
 * Runs one quiz session against QuizRepository and publishes everything the screen needs as a
 * single immutable UiState in a StateFlow. start opens the session for the chosen mode, and a
 * countdown then runs for each question. submit sends the chosen option, or null on timeout, and
 * turns the reply into one of four outcomes: a reveal, a revive prompt, a second-guess retry or
 * the end of the session. next and advance move the cursor and wipe per-question lifeline effects,
 * while endless mode appends more questions through maybeRefillBuffer. finish fetches the summary
 * once, and flagging, lifelines and review write their results back into the same state, with most
 * actions first checking reveal, finished and revivePrompt so that taps in the wrong phase return
 * early.
 */
package app.baseline.ui.quiz

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.baseline.data.QuizRepository
import app.baseline.data.ServiceLocator
import app.baseline.data.dto.AnswerRequest
import app.baseline.data.dto.ReviewItemDto
import app.baseline.data.dto.ServedQuestionDto
import app.baseline.data.dto.SummaryDto
import app.baseline.util.ApiResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives one play session (topic round, daily, endless or challenge). The
 * screen renders [UiState].
 */
class QuizViewModel(
    private val repo: QuizRepository,
    private val topicId: String,
    private val mode: String,
    private val difficulty: String,
    private val topicName: String,
) : ViewModel() {

    /**
     * @property pending true while the verdict for the tap is not known yet.
     */
    data class Reveal(
        val selectedIndex: Int?,
        val correct: Boolean,
        val correctIndex: Int,
        val explanation: String,
        val xpAwarded: Int,
        val pending: Boolean = false,
    )

    /**
     * Shown when the server pauses the run for a revive decision; cost and balance come from the
     * answer reply, with 0 used when either field is missing.
     */
    data class RevivePrompt(val cost: Int, val balance: Int)

    /**
     * Complete snapshot for the screen; the 20_000 ms timer defaults only last until startTimer
     * copies the first question's own limit, and loading starts true so nothing renders as
     * playable before start reports back.
     */
    data class UiState(
        val loading: Boolean = true,
        val loadError: String? = null,
        val topicName: String = "",
        val mode: String = "round",
        val difficulty: String = "normal",
        val questions: List<ServedQuestionDto> = emptyList(),
        val currentIndex: Int = 0,
        val reveal: Reveal? = null,
        val sessionEnding: Boolean = false,
        val revivePrompt: RevivePrompt? = null,
        val remainingMs: Int = 20_000,
        val timeLimitMs: Int = 20_000,
        val correctCount: Int = 0,
        val xpSoFar: Int = 0,
        val streak: Int = 0,
        val livesUsed: Int = 0,
        val finished: Boolean = false,
        val summary: SummaryDto? = null,
        val summaryError: String? = null,
        val review: List<ReviewItemDto> = emptyList(),
        val reviewError: String? = null,
        // lifelines
        val lifelines: Map<String, Int> = emptyMap(), // key -> owned qty
        val fiftyRemoved: List<Int> = emptyList(),    // indices struck by fifty_fifty
        val struckIndices: List<Int> = emptyList(),   // struck by a consumed second_guess
        val hintText: String? = null,                 // scholars_hint explanation
        val secondGuessArmed: Boolean = false,
        val momentUsed: Boolean = false,
        val flash: String? = null,
    )

    /**
     * Seeded from the constructor so the header shows before the server answers; topicName is
     * later replaced by the session's name from the start response.
     */
    private val _state = MutableStateFlow(UiState(topicName = topicName, mode = mode, difficulty = difficulty))
    val state: StateFlow<UiState> = _state

    /**
     * Null until a start request succeeds; every later server call returns early while it is still
     * null.
     */
    private var sessionId: String? = null
    /**
     * Only one countdown may run; each restart cancels the previous job first so two loops never
     * subtract time at once.
     */
    private var timerJob: Job? = null
    /** True while an answer is on its way and its verdict not back yet. */
    private var answering = false

    /** Endless mode keeps fetching more questions until the server has none left. */
    val isEndless: Boolean get() = mode == "endless"
    /**
     * Set for the duration of one next request so overlapping refill calls return early.
     */
    private var refillInFlight = false
    /**
     * Becomes true once the server sends an empty batch, after which no further refill is
     * attempted for this session.
     */
    private var refillExhausted = false

    /**
     * The session opens as soon as the ViewModel is built; start stays public so the screen can
     * retry after a loadError.
     */
    init {
        start()
    }

    fun start() {
        // Clearing loadError here lets a retry swap the error view back to the loading view.
        _state.update { it.copy(loading = true, loadError = null) }
        viewModelScope.launch {
            // Three modes have dedicated endpoints; any other mode, such as round or endless, goes
            // to repo.start together with the difficulty.
            val response = when (mode) {
                "challenge_play" -> repo.playChallenge(topicId)
                "daily" -> repo.startDaily()
                "challenge_create" -> {
                    // topicId packs the challenge parameters, separated by "|"
                    val parts = topicId.split("|")
                    // For example "t1|a|b" yields ("t1", "a", "b"), while a bare "t1" yields
                    // ("t1", null, null) because getOrNull fills the missing parts.
                    repo.createChallenge(parts[0], parts.getOrNull(1), parts.getOrNull(2))
                }
                else -> repo.start(topicId, mode, difficulty)
            }
            when (response) {
                is ApiResult.Success -> {
                    sessionId = response.data.session.id
                    _state.update {
                        it.copy(
                            loading = false,
                            topicName = response.data.session.topicName,
                            questions = response.data.questions.sortedBy { q -> q.index },
                        )
                    }
                    // The timer starts only after the questions are in state, because startTimer
                    // reads the question at the cursor; lifelines load separately afterwards.
                    startTimer()
                    loadLifelines()
                }
                is ApiResult.Error -> _state.update { it.copy(loading = false, loadError = response.message) }
            }
        }
    }

    private fun loadLifelines() {
        viewModelScope.launch {
            // A failed store call leaves the map empty, and with no owned quantity useLifeline
            // then refuses every type.
            when (val store = ServiceLocator.storeRepository.store()) {
                is ApiResult.Success -> _state.update {
                    // Only items of kind "lifeline" are kept, mapped key to owned quantity; if a
                    // key repeats, associate keeps the last one.
                    it.copy(lifelines = store.data.items.filter { i -> i.kind == "lifeline" }
                        .associate { i -> i.key to i.quantity })
                }
                is ApiResult.Error -> Unit
            }
        }
    }

    private fun startTimer() {
        // With no question at the cursor no countdown starts at all.
        val question = _state.value.questions.getOrNull(_state.value.currentIndex) ?: return
        timerJob?.cancel()
        // Resetting both values to the question's limit makes timeLimitMs minus remainingMs in
        // submit measure time spent on this question alone.
        _state.update { it.copy(remainingMs = question.timeLimitMs, timeLimitMs = question.timeLimitMs) }
        timerJob = viewModelScope.launch { tick() }
    }

    /** Restarts the countdown from the time that is left on the current question. */
    fun resumeTimer() {
        // Unlike startTimer this keeps remainingMs, so the second-guess retry continues from the
        // time already left.
        val current = _state.value
        if (current.reveal != null || current.finished || current.revivePrompt != null) return
        timerJob?.cancel()
        timerJob = viewModelScope.launch { tick() }
    }

    private suspend fun tick() {
        // Each pass waits 100 ms, so a 20_000 ms limit takes 200 ticks; coerceAtLeast stops odd
        // limits going negative, for example 250 goes 150, 50, 0.
        while (_state.value.remainingMs > 0) {
            delay(100)
            _state.update { it.copy(remainingMs = (it.remainingMs - 100).coerceAtLeast(0)) }
        }
        // The timeout goes through submit's usual guards, so it is ignored if an answer or reveal
        // already exists.
        submit(null) // time out
    }

    fun submit(answerIndex: Int?) {
        val current = _state.value
        // One answer per question: an answer on its way, a reveal, a finished run or an open revive
        // prompt blocks further submits, including the timer's timeout.
        if (answering || current.reveal != null || current.finished || current.revivePrompt != null) return
        val question = current.questions.getOrNull(current.currentIndex) ?: return
        val sid = sessionId ?: return
        timerJob?.cancel()
        answering = true
        // Elapsed time for the server, for example a 20_000 ms limit with 13_400 ms left gives
        // 6_600 ms.
        val responseMs = current.timeLimitMs - current.remainingMs
        viewModelScope.launch {
            val result = repo.answer(sid, AnswerRequest(question.sessionQuestionId, answerIndex, responseMs))
            // Cleared before the result is inspected so the second-guess path can accept a fresh
            // submit after resuming the timer.
            answering = false
            when (result) {
                is ApiResult.Success -> {
                    val response = result.data
                    // A second chance produces no reveal and no score change; the server's wrong
                    // index joins struckIndices and the countdown resumes from the time left.
                    if (response.secondChance == true) {
                        // Second Guess: the wrong option is struck and the same question is answered again.
                        _state.update {
                            it.copy(
                                struckIndices = it.struckIndices + listOfNotNull(response.wrongIndex),
                                flash = "Second Guess! That one steps aside — try again.",
                            )
                        }
                        ServiceLocator.feedback.revive()
                        clearFlashSoon(); resumeTimer()
                        return@launch
                    }
                    // A summary that arrives with the final answer also updates the cached level
                    // right away.
                    response.summary?.let { cacheLevel(it.levelAfter) }
                    _state.update {
                        val nextRevivePrompt = if (response.awaitingRevive == true) {
                            RevivePrompt(response.reviveCost ?: 0, response.giltBalance ?: 0)
                        } else {
                            null
                        }
                        // xpSoFar accumulates xpAwarded, for example 30 plus 15 gives 45, while
                        // streak takes the server's value when one is sent and otherwise keeps the
                        // last.
                        it.copy(
                            reveal = Reveal(
                                selectedIndex = answerIndex,
                                correct = response.correct,
                                correctIndex = response.correctIndex,
                                explanation = response.explanation,
                                xpAwarded = response.xpAwarded,
                            ),
                            correctCount = it.correctCount + if (response.correct) 1 else 0,
                            xpSoFar = it.xpSoFar + response.xpAwarded,
                            streak = response.streak ?: it.streak,
                            revivePrompt = nextRevivePrompt,
                            // Keep the previous summary when none is sent.
                            summary = response.summary ?: it.summary,
                        )
                    }
                    // awaitingRevive is checked first, so a pending revive outranks
                    // sessionComplete; sessionEnding makes the next call to next() run finish
                    // instead of advance.
                    if (response.awaitingRevive == true) {
                        // Waiting for the player's revive decision: nothing more to do yet.
                    } else if (response.sessionComplete) {
                        _state.update { it.copy(sessionEnding = true) }
                    } else {
                        maybeRefillBuffer()
                    }
                }
                is ApiResult.Error -> {
                    // Neither error path touches correctCount, xpSoFar or streak, and both leave a
                    // reveal in place, which blocks further submits until the player moves on.
                    if (result.isOffline) {
                        // With no connection the verdict is unknown, so the
                        // reveal stays pending instead of showing a wrong answer.
                        _state.update {
                            // A correctIndex of -1 matches no option index, so no option is marked
                            // as the right answer.
                            it.copy(reveal = Reveal(
                                selectedIndex = answerIndex,
                                correct = false,
                                correctIndex = -1,
                                explanation = "",
                                xpAwarded = 0,
                                pending = true,
                            ))
                        }
                    } else {
                        // Other failures: show a placeholder reveal so the round
                        // never hangs.
                        _state.update {
                            it.copy(reveal = Reveal(
                                selectedIndex = answerIndex, correct = false, correctIndex = -1,
                                explanation = "", xpAwarded = 0,
                            ))
                        }
                    }
                }
            }
        }
    }

    /** Keep enough unanswered questions ahead of the cursor (endless only). */
    private fun maybeRefillBuffer() {
        // Endless mode only, and never while a request is running or after the server has run dry.
        if (!isEndless || refillInFlight || refillExhausted) return
        val current = _state.value
        // Counts the questions still ahead of the cursor: with 10 questions and currentIndex 7,
        // two remain and a refill starts, while at index 6 three remain and it returns.
        val remaining = current.questions.size - (current.currentIndex + 1)
        if (remaining > 2) return
        // Set before the request launches so a second call made meanwhile returns at the guard
        // above.
        refillInFlight = true
        val sid = sessionId ?: return
        viewModelScope.launch {
            when (val r = repo.next(sid)) {
                is ApiResult.Success -> {
                    // An empty batch marks the server as exhausted; the append that follows then
                    // adds nothing.
                    if (r.data.questions.isEmpty()) refillExhausted = true
                    _state.update { it.copy(questions = it.questions + r.data.questions) }
                }
                is ApiResult.Error -> Unit // transient — next advance retries
            }
            // Cleared after both success and error, and an error leaves refillExhausted false so a
            // later advance asks again.
            refillInFlight = false
        }
    }

    /** Player flags the answered question. Only allowed while a settled reveal
     *  is on screen. */
    fun flag(reason: String) {
        val current = _state.value
        val reveal = current.reveal ?: return
        // Flagging needs a settled reveal, so pending offline reveals, finished runs, open revive
        // prompts and loading all return early.
        if (reveal.pending || current.finished || current.revivePrompt != null || current.loading) return
        val question = current.questions.getOrNull(current.currentIndex) ?: return
        val sid = sessionId ?: return
        viewModelScope.launch {
            val r = repo.flag(sid, question.sessionQuestionId, reason)
            when (r) {
                is ApiResult.Success -> {
                    // neutralised means the server removed this answer from scoring, as opposed to
                    // only pulling the question from the game.
                    val neutralised = r.data.neutralised
                    ServiceLocator.feedback.optionTap()
                    if (neutralised) {
                        // Rolled back server-side: drop the reveal's credit from
                        // the running score.
                        _state.update {
                            // Uses the reveal captured before the request: for example, a correct
                            // reveal worth 15 XP turns count 4 and xp 60 into 3 and 45, clamped at
                            // 0.
                            it.copy(
                                correctCount = (it.correctCount - if (reveal.correct) 1 else 0).coerceAtLeast(0),
                                xpSoFar = (it.xpSoFar - reveal.xpAwarded).coerceAtLeast(0),
                                streak = r.data.streak ?: it.streak,
                                flash = "Flagged — this one won't count. " +
                                    "Mend it later in the Fix-it queue for bonus XP.",
                            )
                        }
                        clearFlashSoon()
                        // The neutralised question is skipped straight to the next one, and
                        // endless mode first gets a chance to top up its buffer.
                        maybeRefillBuffer()
                        advance()
                    } else {
                        // Not neutralised: the score and reveal stay as they are, and only a
                        // message is shown.
                        _state.update {
                            it.copy(flash = "Reported — it's pulled from the game. " +
                                "This round's score stands.")
                        }
                        clearFlashSoon()
                    }
                }
                is ApiResult.Error -> {
                    // The server's error message is shown briefly as the flash text.
                    _state.update { it.copy(flash = r.message) }
                    clearFlashSoon()
                }
            }
        }
    }

    /** Spend hearts to revive. */
    fun revive() {
        // On success the reveal and prompt are cleared and the server's livesUsed is recorded,
        // then advance moves on to the following question.
        val sid = sessionId ?: return
        viewModelScope.launch {
            when (val r = repo.revive(sid)) {
                is ApiResult.Success -> {
                    _state.update {
                        it.copy(reveal = null, revivePrompt = null, livesUsed = r.data.livesUsed)
                    }
                    advance()
                }
                is ApiResult.Error -> {
                    // The prompt is closed before endRun, so a failed revive lands on the summary.
                    _state.update { it.copy(revivePrompt = null) }
                    endRun() // revive failed → summary
                }
            }
        }
    }

    /** End the run and go to the summary. */
    fun endRun() {
        // The reveal and prompt are cleared before finish, so neither covers the summary.
        _state.update { it.copy(reveal = null, revivePrompt = null) }
        finish()
    }

    fun next() {
        val current = _state.value
        // next acts only on a shown reveal with no revive prompt open.
        if (current.reveal == null || current.finished || current.revivePrompt != null) return
        // The last answer already reported the session as complete, so finish runs instead of
        // advancing.
        if (current.sessionEnding) {
            finish()
            return
        }
        advance()
    }

    private fun advance() {
        val current = _state.value
        // The cursor is on the last question loaded.
        if (current.currentIndex + 1 >= current.questions.size) {
            // endless: try one more refill before ending
            if (isEndless && !refillExhausted) {
                maybeRefillBuffer()
                // The buffer appends asynchronously; if nothing arrived yet,
                // the run ends.
                if (_state.value.questions.size > current.currentIndex + 1) {
                    _state.update {
                        clearPerQuestion(it.copy(currentIndex = it.currentIndex + 1, reveal = null))
                    }
                    startTimer()
                    return
                }
            }
            // Reached when a non-endless run is on its last question, or when an endless refill is
            // exhausted or has not arrived yet.
            finish()
        } else {
            // secondGuessArmed and momentUsed are not among the fields clearPerQuestion resets, so
            // they carry over to the next question.
            _state.update {
                clearPerQuestion(it.copy(currentIndex = it.currentIndex + 1, reveal = null))
            }
            startTimer()
        }
    }

    /**
     * Lifeline effects that apply to a single question are wiped whenever the cursor moves.
     */
    private fun clearPerQuestion(s: UiState) = s.copy(
        fiftyRemoved = emptyList(),
        struckIndices = emptyList(),
        hintText = null,
    )

    /** Spend one lifeline on the current question. */
    fun useLifeline(type: String) {
        val current = _state.value
        // Lifelines are used only before the question is answered and only while the run is live
        // and loaded.
        if (current.reveal != null || current.finished || current.revivePrompt != null || current.loading) return
        // A key missing from the map counts as zero owned.
        if ((current.lifelines[type] ?: 0) < 1) return
        val question = current.questions.getOrNull(current.currentIndex) ?: return
        val sid = sessionId ?: return
        viewModelScope.launch {
            when (val r = repo.lifeline(sid, type, question.sessionQuestionId)) {
                is ApiResult.Success -> {
                    val lifeline = r.data
                    ServiceLocator.feedback.optionTap()
                    _state.update { s ->
                        var updated = s.copy(lifelines = s.lifelines + (type to lifeline.remaining))
                        updated = when (type) {
                            "fifty_fifty" -> updated.copy(fiftyRemoved = lifeline.removedIndices ?: emptyList())
                            "scholars_hint" -> updated.copy(hintText = lifeline.explanation ?: "")
                            "second_guess" -> updated.copy(
                                secondGuessArmed = true,
                                flash = "Second Guess armed — your first wrong pick is forgiven.",
                            )
                            "moment_more" -> {
                                // The server's extraMs is used when sent, otherwise 10_000. Both
                                // values grow by the same amount, so elapsed time stays correct:
                                // 6_000 left of 20_000 becomes 16_000 of 30_000, still 14_000
                                // elapsed.
                                val extra = lifeline.extraMs ?: 10_000
                                updated.copy(
                                    remainingMs = s.remainingMs + extra,
                                    timeLimitMs = s.timeLimitMs + extra,
                                    momentUsed = true,
                                )
                            }
                            else -> updated
                        }
                        updated
                    }
                    // Second guess is the only successful lifeline that sets a flash, so it alone
                    // schedules a clear.
                    if (type == "second_guess") clearFlashSoon()
                }
                is ApiResult.Error -> {
                    _state.update { it.copy(flash = r.message) }
                    clearFlashSoon()
                }
            }
        }
    }

    /**
     * The single pending clear job for the flash text.
     */
    private var flashJob: Job? = null

    /**
     * A new flash cancels the pending clear, so the latest message stays visible for the full 2.8
     * seconds.
     */
    private fun clearFlashSoon() {
        flashJob?.cancel()
        flashJob = viewModelScope.launch {
            delay(2800)
            _state.update { it.copy(flash = null) }
        }
    }

    private fun finish() {
        // finish marks the run finished and drops any reveal before the summary request, so the
        // summary view replaces the question view.
        timerJob?.cancel()
        _state.update { it.copy(finished = true, reveal = null) }
        // A summary that arrived with the final answer is reused, so complete is not called for
        // it.
        if (_state.value.summary != null) return // summary already loaded
        val sid = sessionId ?: return
        viewModelScope.launch {
            // The returned summary may be null, and the level is cached only when one comes back;
            // a failure records summaryError for retrySummary.
            when (val r = repo.complete(sid)) {
                is ApiResult.Success -> {
                    r.data?.let { cacheLevel(it.levelAfter) }
                    _state.update { it.copy(summary = r.data, summaryError = null) }
                }
                is ApiResult.Error -> _state.update { it.copy(summaryError = r.message) }
            }
        }
    }

    /** Store the level reached after the round for offline use. */
    private fun cacheLevel(level: Int) {
        // The level is written in its own coroutine, separate from the state update.
        viewModelScope.launch {
            ServiceLocator.settingsStore.setCachedLevel(level)
        }
    }

    /**
     * The summary is still null after a failure, so finish reaches complete again.
     */
    fun retrySummary() {
        _state.update { it.copy(summaryError = null) }
        finish()
    }

    fun quit() {
        // quit does nothing before a session exists; otherwise it stops the timer and sends
        // complete without waiting for or storing the reply.
        val sid = sessionId ?: return
        timerJob?.cancel()
        // Best-effort completion on leave.
        viewModelScope.launch { repo.complete(sid) }
    }

    fun loadReview() {
        val sid = sessionId ?: return
        // A loaded non-empty review is reused, while an empty one causes a fresh request on each
        // call.
        if (_state.value.review.isNotEmpty()) return
        viewModelScope.launch {
            when (val r = repo.review(sid)) {
                is ApiResult.Success -> _state.update { it.copy(review = r.data.items, reviewError = null) }
                is ApiResult.Error -> _state.update { it.copy(reviewError = r.message) }
            }
        }
    }

    /**
     * The countdown is cancelled explicitly, even though viewModelScope's jobs are cancelled when
     * the ViewModel is cleared anyway.
     */
    override fun onCleared() { timerJob?.cancel() }

    /** Builds the factory for a quiz session. */
    companion object {
        /**
         * The returned factory captures the session arguments and resolves the repository from
         * ServiceLocator at creation time.
         */
        fun factory(
            topicId: String,
            mode: String,
            difficulty: String,
            topicName: String,
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // create is generic over T, so returning the concrete QuizViewModel needs an
                // unchecked cast whatever modelClass is requested.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    QuizViewModel(ServiceLocator.quizRepository, topicId, mode, difficulty, topicName) as T
            }
    }
}
