/*
 * Plays single-player quizzes through the app's screens and checks the scores, XP, gilt and store
 * counts, both as shown on screen and as read back from the HTTP api. Most tests make their own
 * topic with newTopic, whose questions shownQuestion then recognises. startGame goes through the
 * topic picker, and answer taps the right or a wrong option and waits for the verdict. Timers are
 * run on with passTime, which advances the main looper in 100 ms ticks. The expected XP, gilt and
 * score strings follow from the answers each test gives, with the arithmetic worked out beside the
 * checks.
 */
package app.baseline.quiz

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** Playing: a round to results and review, endless with revives, lifelines, flags, quitting, the daily (issue 4). */
class QuizTest : PlayTest() {

    @Test
    fun roundRunsToResultsAndReviewWhereAQuestionCanBeReported() {
        val player = newPlayer()
        val topic = newTopic(player)
        signIn(player)
        // Hard gives the 15 second timer checked next.
        startGame(topic, difficulty = "Hard")
        waitForText("15s")
        val first = answer(true)
        waitForText(first.explanation)
        click("Next")
        // Question 2 is answered wrong.
        answer(false)
        click("Next")
        shownQuestion()
        // Question 3 is left unanswered: 16 s of ticks runs past the 15 s limit.
        passTime(16_000)
        waitForText("Time's up!")
        // Questions 4 to 10, all right.
        repeat(7) {
            click("Next")
            answer(true)
        }
        click("Finish")
        // 8 right; the last 7 in a row earn the streak bonus from the third on.
        waitForText("8/10 correct")
        // 8 right at 10 XP each give 80 base, and the 25 streak bonus brings it to 105.
        waitForText("+105 XP")
        waitForText("Base 80 · Bonus 25 · Perfect 0")
        waitForText("Level up! 1 → 2")
        waitForText("+16 gilt")
        waitForText("First Steps", substring = true)
        click("See review")
        waitForText("1. ${first.text}")
        // Scrolls to the timed-out entry and back to the first, so the first question's Report is
        // in view when it is taken.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("You didn't answer"))
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("1. ${first.text}"))
        tap(rule.onAllNodesWithText("Report")[0])
        click("Typo or wording")
        // The button's label stays; the snackbar may be gone before a wait sees it.
        waitForText("Reported")
        // The fixit check confirms that this Report was filed against the first question, by its
        // text.
        val fixit = api.get("api/questions/fixit", player.token).getJSONArray("questions")
        assertEquals(true, (0 until fixit.length()).any { fixit.getJSONObject(it).getString("text") == first.text })
    }

    @Test
    fun aSecondTapBeforeTheVerdictIsNotCountedAgain() {
        val player = newPlayer()
        val topic = newTopic(player)
        signIn(player)
        startGame(topic)
        val q = shownQuestion()
        // The stand-in answers nothing while its lock is held, so both taps go out before the verdict.
        synchronized(server.lock) { repeat(2) { tap(rule.onNodeWithText(q.options[q.correctIndex])) } }
        // The verdict arrives once the lock is released.
        waitForText("Correct!", substring = true)
        click("Next")
        answer(true)
        // Moves the compose clock one second on before the XP figure is checked.
        rule.mainClock.advanceTimeBy(1_000)
        // Two right answers at 10 XP each: 20 XP shows that the doubled tap counted once.
        rule.onNodeWithText("20 XP").assertExists()
    }

    @Test
    fun endlessRefillsItsQuestionsAndAMissOffersARevive() {
        val player = newPlayer()
        val topic = newTopic(player)
        signIn(player)
        startGame(topic, mode = "Endless")
        answer(true)
        // The run starts with five questions; the sixth only comes from a refill.
        repeat(4) {
            click("Next")
            answer(true)
        }
        click("Next")
        waitForText("Question 6")
        answer(false)
        // The first revive costs 20 of the 300 starting gilt.
        waitForText("Revive for 20 gilt — you have 300.")
        click("Revive")
        waitForText("Question 7")
        answer(false)
        // The second revive costs 40, and the balance shows the 280 left after the first.
        waitForText("Revive for 40 gilt — you have 280.")
        click("End run")
        // Five right and two misses make 5/7.
        waitForText("5/7 correct")
        // The player keeps the 280 left after the first revive, plus 10 more once the run ends.
        assertEquals(280 + 10, api.get("api/me/profile", player.token).getJSONObject("user").getInt("gilt"))
    }

    @Test
    fun reviveWithoutEnoughGiltEndsTheRun() {
        server.startingGilt = 0
        // Starting gilt is zero only while this player is made; finally restores 300 even if
        // newPlayer throws.
        val player = try { newPlayer() } finally { server.startingGilt = 300 }
        val topic = newTopic(player)
        signIn(player)
        startGame(topic, mode = "Endless")
        answer(false)
        waitForText("Revive for 20 gilt — you have 0.")
        // With 0 gilt the revive cannot be paid, so the run ends on its single miss.
        click("Revive")
        waitForText("0/1 correct")
    }

    @Test
    fun lifelinesAreSpentAsOwnedAndNoneOwnedSpendsNothing() {
        val player = newPlayer()
        // One purchase of each lifeline through the store api, before signing in.
        for (key in listOf("fifty_fifty", "scholars_hint", "second_guess", "moment_more")) {
            api.post("api/store/buy", player.token, JSONObject().put("itemKey", key))
        }
        val topic = newTopic(player)
        signIn(player)
        startGame(topic)
        val q = shownQuestion()
        waitForText("20s")
        // The lifelines owned arrive from the store after the question shows.
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithContentDescription("50:50").assertIsEnabled() }.isSuccess }
        clickLabel("50:50")
        rule.waitUntil(10_000) {
            // 50:50 disables exactly two options, and the right one stays enabled.
            q.options.count { o -> runCatching { rule.onNodeWithText(o).assertIsNotEnabled() }.isSuccess } == 2
        }
        rule.onNodeWithText(q.options[q.correctIndex]).assertIsEnabled()
        clickLabel("Hint")
        waitForText("💡 ${q.explanation}")
        clickLabel("More time")
        // More time takes the 20 s timer to 30 s.
        waitForText("30s")
        answer(true)
        click("Next")
        val q2 = shownQuestion()
        clickLabel("Second guess")
        waitForText("Second Guess armed", substring = true)
        click(wrongOption(q2))
        waitForText("Second Guess! That one steps aside — try again.")
        // The rejected wrong option stays disabled for the retry.
        rule.onNodeWithText(wrongOption(q2)).assertIsNotEnabled()
        click(q2.options[q2.correctIndex])
        waitForText("Correct!", substring = true)
        click("Next")
        shownQuestion()
        // With every bought lifeline spent, each button is disabled, and a tap on it must spend
        // nothing.
        for (label in listOf("50:50", "Hint", "Second guess", "More time")) {
            tap(rule.onNodeWithContentDescription(label).assertIsNotEnabled())
        }
        val items = api.get("api/store", player.token).getJSONArray("items")
        val left = (0 until items.length()).map { items.getJSONObject(it) }.filter { it.getString("kind") == "lifeline" }
        // Each lifeline was bought once and used once, so all four counts are 0 and none went
        // below.
        assertEquals(listOf(0, 0, 0, 0), left.map { it.getInt("quantity") })
    }

    @Test
    fun flaggingNeutralisesOrReportsAndTheFlashClears() {
        val player = newPlayer()
        val topic = newTopic(player)
        signIn(player)
        startGame(topic)
        answer(true)
        waitForText("10 XP")
        click("Flag")
        click("The marked answer is wrong")
        waitForText("Flagged — this one won't count.", substring = true)
        waitForText("Question 2 of 10")
        // Flagging the marked answer as wrong voids the question: its 10 XP drops back to 0 and
        // the quiz moves on to question 2.
        waitForText("0 XP")
        answer(true)
        click("Flag")
        click("Typo or wording")
        // A typo report pulls the question but keeps this round's score, so the verdict stays and
        // the XP is 10 again.
        waitForText("Reported — it's pulled from the game. This round's score stands.")
        rule.onNodeWithText("Correct!", substring = true).assertExists()
        waitForText("10 XP")
        // Three seconds on the main looper clear the reported flash.
        passTime(3_000)
        gone("Reported", substring = true)
    }

    @Test
    fun quittingCompletesTheSession() {
        val player = newPlayer()
        val topic = newTopic(player)
        signIn(player)
        startGame(topic)
        answer(true)
        clickLabel("Quit")
        waitForText("Daily Challenge")
        // Quitting completes the session on the server, so the 10 XP from the one right answer
        // reaches the profile's total.
        rule.waitUntil(10_000) {
            api.get("api/me/profile", player.token).getJSONObject("user").getInt("totalXp") == 10
        }
    }

    @Test
    fun theDailyPlaysItsSetThroughTheQuiz() {
        val player = newPlayer()
        signIn(player)
        click("Daily Challenge")
        click("Play today's challenge")
        waitForText("Question 1 of 10")
        answer(true)
        repeat(9) {
            click("Next")
            answer(true)
        }
        click("Finish")
        waitForText("10/10 correct")
        // Ten right: base 100, a bonus of 40 from the eight answers from the third on at 5 each,
        // and 25 for a perfect run.
        waitForText("Base 100 · Bonus 40 · Perfect 25")
    }
}
