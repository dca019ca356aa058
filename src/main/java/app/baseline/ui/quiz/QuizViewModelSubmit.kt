package app.baseline.ui.quiz

import app.baseline.data.ServiceLocator
import app.baseline.data.dto.AnswerRequest
import app.baseline.data.dto.ServedQuestionDto
import app.baseline.ui.quiz.QuizViewModel.Reveal
import app.baseline.ui.quiz.QuizViewModel.RevivePrompt
import app.baseline.util.ApiResult

import kotlinx.coroutines.flow.update

/** Sends the answer for the current question (`answerIndex = null` on a timeout) and applies the
 *  server's outcome: a Second Guess strikes the wrong option and resumes the timer; otherwise the
 *  reveal, counters and optional revive prompt are stored and the run either completes or refills
 *  its question buffer. A failed request shows a reveal marked as failed. */
internal suspend fun QuizViewModel.submitAnswer(
    q: ServedQuestionDto,
    answerIndex: Int?,
    clientTimeMs: Int,
    sid: String,
) {
    val resp = repo.answer(sid, AnswerRequest(q.sessionQuestionId, answerIndex, clientTimeMs))
    when (resp) {
        is ApiResult.Success -> {
            val d = resp.data
            // Compared with true because secondChance is nullable; null counts as no second guess.
            if (d.secondChance == true) {
                // Second Guess: the wrong option is struck and the same question is answered again.
                _state.update {
                    // A null wrongIndex adds nothing to the struck list.
                    it.copy(
                        struckIndices = it.struckIndices + listOfNotNull(d.wrongIndex),
                        flashError = false,
                        flashMessage = "Second Guess! That one steps aside — try again.",
                    )
                }
                ServiceLocator.feedback.revive()
                // The timer resumes so the same question continues under time; no reveal is
                // stored.
                clearFlashSoon(); resumeTimer()
                return
            }
            // The level is cached before the state update, and only when a summary arrives.
            d.summary?.let { cacheLevel(it.levelAfter) }
            _state.update {
                val nextRevivePrompt = if (d.awaitingRevive == true) {
                    // Missing cost or balance defaults to 0, e.g. both null gives RevivePrompt(0,
                    // 0).
                    RevivePrompt(d.reviveCost ?: 0, d.giltBalance ?: 0)
                } else {
                    null
                }
                it.copy(
                    reveal = Reveal(answerIndex, d.correct, d.correctIndex, d.explanation, d.xpAwarded),
                    revivePrompt = nextRevivePrompt,
                    // Mirror the server's counters; keep the previous summary when none is sent.
                    correctCount = it.correctCount + (if (d.correct) 1 else 0),
                    xpSoFar = it.xpSoFar + d.xpAwarded,
                    streak = d.streak,
                    summary = d.summary ?: it.summary,
                )
            }
            // A pending revive wins over sessionComplete and skips the buffer refill.
            if (d.awaitingRevive == true) {
                // Waiting for the player's revive decision: nothing more to do yet.
            } else if (d.sessionComplete) {
                _state.update { it.copy(sessionComplete = true) }
            } else maybeRefillBuffer()
        }

        is ApiResult.Error -> _state.update {
            it.copy(
                reveal = Reveal(answerIndex, correct = false, correctIndex = -1, explanation = "", xp = 0, submitFailed = true),
            )
        }
    }
}
