/*
 * Runs the party quiz screen as a state machine held in one immutable UiState behind a StateFlow.
 * The UI calls the entry, host and in-game methods, and each one sends a repository request. Most
 * of these leave the state alone on success and only record an error notice, so phase changes come
 * from the realtime stream. subscribe() opens that stream after a successful join and feeds every
 * event, in order, through onEvent(), which folds it into the state. streamJob and leftOnPurpose
 * are shared by join(), subscribe(), onEvent() and leave() to decide whether the stream should
 * keep reconnecting.
 */
package app.baseline.ui.party

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.baseline.data.PartyRepository
import app.baseline.data.ProfileRepository
import app.baseline.data.ServiceLocator
import app.baseline.data.TopicRepository
import app.baseline.data.dto.PartyCountdownDto
import app.baseline.data.dto.PartyEvent
import app.baseline.data.dto.PartyLevelUpDto
import app.baseline.data.dto.PartyLobbyDto
import app.baseline.data.dto.PartyPodiumDto
import app.baseline.data.dto.PartyPreparingDto
import app.baseline.data.dto.PartyQuestionDto
import app.baseline.data.dto.PartyRevealAnswerDto
import app.baseline.data.dto.PartyRevealDto
import app.baseline.data.dto.PartySettingsRequest
import app.baseline.data.dto.PartySummaryDto
import app.baseline.data.dto.TopicDto
import app.baseline.util.ApiResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The multiplayer (party) state machine. Every realtime event is folded
 * into the single [state] flow; when the stream drops mid-party the
 * player sees "Reconnecting…" and the stream is reopened.
 */
class PartyViewModel(
    private val repo: PartyRepository,
    private val profileRepo: ProfileRepository,
    private val topicRepo: TopicRepository,
) : ViewModel() {

    /**
     * ENTRY holds until a join succeeds, and LOBBY follows it. The server drives the game phases
     * after that. ENDED is set only by a Closed event, and it stops the reconnect loop.
     */
    enum class Phase { ENTRY, LOBBY, PREPARING, COUNTDOWN, QUESTION, REVEAL, PODIUM, ENDED }

    /**
     * Every change goes through copy() inside _state.update, so collectors always see a whole
     * snapshot and never a half-applied event.
     */
    data class UiState(
        val phase: Phase = Phase.ENTRY,
        // entry
        val codeInput: String = "",
        val joining: Boolean = false,
        // session
        val code: String? = null,
        val myUserId: String? = null,
        val reconnecting: Boolean = false,
        val notice: String? = null,
        val endedMessage: String? = null,
        // lobby / setup
        val lobby: PartyLobbyDto? = null,
        val topics: List<TopicDto> = emptyList(),
        val starting: Boolean = false,
        // game
        val preparing: PartyPreparingDto? = null,
        val countdown: PartyCountdownDto? = null,
        val question: PartyQuestionDto? = null,
        // Wall-clock anchor for the question countdown.
        val questionStartedAtMs: Long = 0,
        // My locked-in answer for the current question.
        val myPick: Int? = null,
        val reveal: PartyRevealDto? = null,
        val podium: PartyPodiumDto? = null,
        // Level-up event for me, cleared by levelUpShown().
        val levelUp: PartyLevelUpDto? = null,
        // A report is in flight; blocks a second one.
        val reporting: Boolean = false,
    ) {
        /**
         * The myUserId null check matters because the profile loads asynchronously. Without it, an
         * unknown user and a lobby with no host id would compare equal, and isHost would be true.
         */
        val isHost get() = myUserId != null && lobby?.hostUserId == myUserId

        /**
         * This is null when there is no reveal yet, or when the reveal has no entry for my user
         * id.
         */
        val myReveal: PartyRevealAnswerDto?
            get() = reveal?.answers?.firstOrNull { it.userId == myUserId }

        /**
         * This looks up my summary by my user id in the podium map. It stays null until both the
         * profile and the podium are known.
         */
        val mySummary: PartySummaryDto?
            get() = if (myUserId != null) podium?.summaries?.get(myUserId) else null

        /**
         * The winnerId null check stops a missing winner and a missing profile id from counting as
         * a win.
         */
        val iWon: Boolean get() = podium?.winnerId != null && podium.winnerId == myUserId
    }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    /**
     * Only one stream runs at a time. subscribe() cancels the previous one, and both a Closed
     * event and leave() cancel the current one.
     */
    private var streamJob: Job? = null
    /**
     * leave() sets this and a successful join() clears it. The stream loop reads it before each
     * reconnect attempt.
     */
    private var leftOnPurpose = false

    init {
        // Who am I, and which topics exist for the host's setup.
        viewModelScope.launch {
            // A failed profile load is ignored. myUserId then stays null, so isHost and iWon read
            // false and level-ups are never matched to me.
            when (val r = profileRepo.profile()) {
                is ApiResult.Success -> _state.update { it.copy(myUserId = r.data.user.id) }
                is ApiResult.Error -> Unit
            }
        }
        viewModelScope.launch {
            // If loading fails, topics stays an empty list. leave() keeps these topics, so they
            // are fetched once per view model.
            when (val r = topicRepo.topics()) {
                is ApiResult.Success -> _state.update { it.copy(topics = r.data) }
                is ApiResult.Error -> Unit
            }
        }
    }

    // ── Entry ───────────────────────────────────────────────────────────────

    fun onCodeInput(value: String) {
        // Party codes are 4 letters, shown uppercase.
        _state.update { it.copy(codeInput = value.uppercase().filter { c -> c.isLetter() }.take(4)) }
    }

    /**
     * Only the text after the last '/' is searched, and the first run of four letters wins. For
     * example, "party/abcd" gives "ABCD", and "abcde" gives "ABCD" as well. The call then goes
     * straight to join().
     */
    fun onScanned(text: String) {
        // Accept the bare code OR a deep link ending in it.
        val found = Regex("[A-Za-z]{4}").findAll(text.substringAfterLast('/'))
            .firstOrNull()?.value
        if (found != null) {
            _state.update { it.copy(codeInput = found.uppercase()) }
            join()
        } else {
            _state.update { it.copy(notice = "That doesn't look like a Quizzie party code.") }
        }
    }

    fun join() {
        val code = _state.value.codeInput
        // An incomplete code is rejected here. A second call made while a join is in flight is
        // ignored.
        if (code.length != 4 || _state.value.joining) return
        _state.update { it.copy(joining = true) }
        viewModelScope.launch {
            when (val r = repo.join(code)) {
                is ApiResult.Success -> {
                    // This is cleared before subscribe() runs, because the stream coroutine
                    // returns at once while the flag is set.
                    leftOnPurpose = false
                    // The code is stored from the server response before subscribing. subscribe()
                    // checks that this stored code matches the one it was given.
                    _state.update {
                        it.copy(
                            joining = false, phase = Phase.LOBBY,
                            code = r.data.code,
                        )
                    }
                    subscribe(r.data.code)
                }
                is ApiResult.Error ->
                    _state.update { it.copy(joining = false, notice = r.message) }
            }
        }
    }

    // ── Stream ──────────────────────────────────────────────────────────────

    /** (Re)opens the realtime stream and reconnects on a drop until the
     *  party has ended or we left. */
    private fun subscribe(code: String) {
        // Cancelling first means rejoining or resubscribing never leaves two streams writing into
        // the state.
        streamJob?.cancel()
        streamJob = viewModelScope.launch {
            // We may have left, or moved to another party, before this
            // started; don't open a stream for a stale code.
            if (leftOnPurpose || _state.value.code != code) return@launch
            // collect suspends until the event flow completes, so every pass through the loop is
            // one connection.
            while (true) {
                repo.events(code).collect { ev -> onEvent(ev) }
                // The stream ended. If we left on purpose or the party is
                // over, stop. Otherwise show "Reconnecting…" and try again.
                if (leftOnPurpose || _state.value.phase == Phase.ENDED) return@launch
                // The reconnecting flag stays set until a Snapshot or Lobby event clears it on the
                // new connection.
                _state.update { it.copy(reconnecting = true) }
                // The wait between attempts is 1.5 seconds.
                delay(1_500)
                // This is checked again after the wait, because leave() or a join to another party
                // may have happened in the meantime.
                if (leftOnPurpose || _state.value.code != code) return@launch
            }
        }
    }

    /**
     * This runs inside the stream coroutine, one event at a time, in the order the stream delivers
     * them.
     */
    private fun onEvent(ev: PartyEvent) {
        when (ev) {
            is PartyEvent.Snapshot -> _state.update { s ->
                val snap = ev.data
                // A Snapshot rebuilds the view from the server. Unknown state strings fall back to
                // LOBBY. Reveal and podium are overwritten, even with null. My pick is cleared
                // only when the snapshot is in the question state while a reveal was showing,
                // because that means a new question started while the stream was down.
                s.copy(
                    phase = when (snap.state) {
                        "preparing" -> Phase.PREPARING
                        "countdown" -> Phase.COUNTDOWN
                        "question" -> Phase.QUESTION
                        "reveal" -> Phase.REVEAL
                        "podium" -> Phase.PODIUM
                        else -> Phase.LOBBY
                    },
                    lobby = snap.lobby,
                    question = snap.question ?: s.question,
                    // Keep the current countdown anchor when the snapshot has no question.
                    questionStartedAtMs = snap.question?.let {
                        // The anchor is moved back by the time already elapsed. For example, with
                        // elapsedMs 4000 at a clock of 100000, the anchor is 96000, so the
                        // countdown resumes 4 seconds in.
                        System.currentTimeMillis() - it.elapsedMs
                    } ?: s.questionStartedAtMs,
                    myPick = if (snap.state == "question" && s.reveal != null) null else s.myPick,
                    reveal = snap.reveal,
                    podium = snap.podium,
                    reconnecting = false,
                )
            }

            is PartyEvent.Lobby -> _state.update {
                // The phase moves back to LOBBY unless the view is still at ENTRY. Clearing
                // starting lets the host press start again.
                it.copy(
                    lobby = ev.data,
                    phase = if (it.phase != Phase.ENTRY) Phase.LOBBY else it.phase,
                    reconnecting = false,
                    // A new round / "play again" — drop any per-match state.
                    question = null, myPick = null, reveal = null, podium = null,
                    starting = false,
                )
            }

            is PartyEvent.Preparing -> _state.update {
                // Only the phase and its payload change here, and earlier question or reveal
                // fields stay in the state.
                it.copy(phase = Phase.PREPARING, preparing = ev.data)
            }

            is PartyEvent.Countdown -> _state.update {
                it.copy(phase = Phase.COUNTDOWN, countdown = ev.data)
            }

            is PartyEvent.Question -> _state.update {
                // Resetting myPick and reveal reopens answer() for the new question. The anchor
                // uses the same elapsed-time adjustment as a Snapshot.
                it.copy(
                    phase = Phase.QUESTION,
                    question = ev.data,
                    questionStartedAtMs = System.currentTimeMillis() - ev.data.elapsedMs,
                    myPick = null,
                    reveal = null,
                )
            }

            is PartyEvent.Locked -> _state.update { s ->
                s.copy(question = s.question?.copy(answeredCount = ev.data.answeredCount))
            }

            is PartyEvent.Reveal -> _state.update {
                // The reveal replaces the previous one. My pick is kept so the UI can compare it
                // with the revealed answers.
                it.copy(phase = Phase.REVEAL, reveal = ev.data)
            }

            is PartyEvent.Podium -> _state.update {
                // Reaching the podium does not end the stream, so the party stays open for play
                // again.
                it.copy(phase = Phase.PODIUM, podium = ev.data)
            }

            is PartyEvent.LevelUp -> _state.update { s ->
                if (ev.data.userId == s.myUserId) s.copy(levelUp = ev.data) else s
            }

            is PartyEvent.Voided -> _state.update { s ->
                s.copy(
                    notice = "A question was set aside — it won't count for anyone.",
                    reveal = s.reveal?.copy(
                        voided = true,
                        standings = ev.data.standings,
                    ),
                )
            }

            is PartyEvent.StartFailed -> _state.update {
                // Clearing starting lets the host retry start() after seeing the message.
                it.copy(notice = ev.data.message, starting = false)
            }

            is PartyEvent.Closed -> {
                // This cancels the very coroutine running this handler. Cancellation only takes
                // effect at a suspension point, so the non-suspending update below still runs.
                streamJob?.cancel()
                _state.update {
                    it.copy(phase = Phase.ENDED, endedMessage = ev.data.reason)
                }
            }

            // Nothing is done here. The subscribe() loop retries only once the event flow itself
            // completes.
            PartyEvent.Disconnected -> { /* the subscribe() loop reconnects */ }
        }
    }

    // ── Host lobby controls ─────────────────────────────────────────────────

    fun chooseTopic(topic: TopicDto) {
        // A known topic sends both its id and its name.
        pushSettings(PartySettingsRequest(topicId = topic.id, topicName = topic.name))
    }

    fun inventTopic(name: String) {
        val clean = name.trim()
        // After trimming, names shorter than two characters are dropped without any notice.
        if (clean.length < 2) return
        pushSettings(PartySettingsRequest(topicName = clean))
    }

    fun setDifficulty(difficulty: String) {
        pushSettings(PartySettingsRequest(difficulty = difficulty))
    }

    fun setCount(count: Int) {
        pushSettings(PartySettingsRequest(count = count))
    }

    /**
     * Settings are only sent once a party code exists. Success leaves the state untouched, and
     * only a failure shows its message.
     */
    private fun pushSettings(settings: PartySettingsRequest) {
        val code = _state.value.code ?: return
        viewModelScope.launch {
            when (val r = repo.updateSettings(code, settings)) {
                is ApiResult.Success -> Unit
                is ApiResult.Error -> _state.update { it.copy(notice = r.message) }
            }
        }
    }

    fun start() {
        val code = _state.value.code ?: return
        // Repeated presses are ignored while a start is pending. starting stays true after success
        // until a Lobby or StartFailed event, or leave(), resets it.
        if (_state.value.starting) return
        _state.update { it.copy(starting = true) }
        viewModelScope.launch {
            when (val r = repo.start(code)) {
                is ApiResult.Success -> Unit
                is ApiResult.Error ->
                    _state.update { it.copy(notice = r.message, starting = false) }
            }
        }
    }

    // ── In-game ─────────────────────────────────────────────────────────────

    fun answer(index: Int) {
        // The checks below all use this single read of the state.
        val s = _state.value
        val code = s.code ?: return
        val q = s.question ?: return
        // Only one pick per question is allowed, and only while the phase is QUESTION.
        if (s.myPick != null || s.phase != Phase.QUESTION) return
        _state.update { it.copy(myPick = index) } // optimistic lock-in
        viewModelScope.launch {
            // The question's index is sent with the pick, tying the answer to that question.
            when (val r = repo.answer(code, q.index, index)) {
                is ApiResult.Success -> Unit
                is ApiResult.Error -> {
                    // Only a connectivity failure undoes the optimistic pick.
                    if (r.isConnectivity) _state.update { it.copy(myPick = null, notice = r.message) }
                }
            }
        }
    }

    /**
     * Failures only set a notice, and there is no guard, so each press sends a request.
     */
    fun next() {
        val code = _state.value.code ?: return
        // Any change of state comes back as events; a failure shows its message.
        viewModelScope.launch {
            when (val r = repo.next(code)) {
                is ApiResult.Success -> Unit
                is ApiResult.Error -> _state.update { it.copy(notice = r.message) }
            }
        }
    }

    /** Reports the revealed question as having a wrong answer. */
    fun report() {
        val s = _state.value
        val code = s.code ?: return
        // A report needs a revealed question, and that question's index is what gets reported.
        val index = s.reveal?.index ?: return
        // A second report is blocked while one is in flight, and a question already voided cannot
        // be reported.
        if (s.reporting || s.reveal?.voided == true) return
        _state.update { it.copy(reporting = true) }
        viewModelScope.launch {
            when (val r = repo.report(code, index, "wrong_answer")) {
                is ApiResult.Success ->
                    _state.update { it.copy(reporting = false, notice = "Thanks — that question's been set aside.") }
                is ApiResult.Error ->
                    _state.update { it.copy(reporting = false, notice = r.message) }
            }
        }
    }

    /** The celebration was shown; clear it. */
    fun levelUpShown() { _state.update { it.copy(levelUp = null) } }

    /**
     * As with next(), a success leaves the state for events to update, and a failure only sets a
     * notice.
     */
    fun playAgain() {
        val code = _state.value.code ?: return
        viewModelScope.launch {
            when (val r = repo.playAgain(code)) {
                is ApiResult.Success -> Unit
                is ApiResult.Error -> _state.update { it.copy(notice = r.message) }
            }
        }
    }

    // ── Lifecycle ───────────────────────────────────────────────────────────

    fun leave() {
        // Without a code there is nothing to leave.
        val code = _state.value.code ?: return
        // The flag is set before cancelling, so a reconnect loop waking from its delay returns
        // instead of reopening the stream.
        leftOnPurpose = true
        streamJob?.cancel()
        // The leave request is fire-and-forget, and its result is ignored.
        viewModelScope.launch { repo.leave(code) }
        // The state resets to ENTRY but keeps the loaded user id and topics, because init fetches
        // them only once.
        _state.update { UiState(myUserId = it.myUserId, topics = it.topics) }
    }

    /**
     * The UI calls this after displaying a notice, so the same notice is not shown twice.
     */
    fun noticeShown() { _state.update { it.copy(notice = null) } }

    companion object {
        /**
         * This ignores modelClass and always builds a PartyViewModel from the ServiceLocator
         * repositories, then casts the result to the requested type.
         */
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PartyViewModel(
                    ServiceLocator.partyRepository,
                    ServiceLocator.profileRepository,
                    ServiceLocator.topicRepository,
                ) as T
        }
    }
}
