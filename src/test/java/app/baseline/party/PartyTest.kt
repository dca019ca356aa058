/*
 * Plays party night through the app as one player, while the other players join, start and answer
 * through the HTTP api. Helpers from the shared base type codes, click buttons and join over the
 * api. In playQuestion, the other player answers wrong before the app answers right. The tests
 * cover joining by code and by link, the lobby's controls and its reconnect after the stream
 * drops, one question through reveal and report, and a short three-question party to the podium.
 * Tests that step through phase timers wrap their body in withQuickParty, which shortens the
 * server's delays and restores them afterwards.
 */
package app.baseline.party

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test

/** Party night: joining, the lobby, playing and the podium (issue 9). */
class PartyTest : PartyTestBase() {

    @Test
    fun joinByTypedCodeByLinkAndARefusedJoinShowsTheServersMessage() {
        val me = newPlayer()
        val host = newPlayer()
        val other = newPlayer()
        signIn(me)
        openParty()
        // Each party gets a fresh random code, so parties left on the server by earlier steps do
        // not interfere.
        val code = newCode()
        // Two letters are not a code: Join does nothing.
        typeCode(code.take(2).lowercase())
        click("Join")
        rule.waitForIdle()
        // A joined party would show Leave, so finding no such node shows that Join did nothing.
        assertTrue(rule.onAllNodes(hasText("Leave")).fetchSemanticsNodes().isEmpty())
        // performTextInput adds to the two letters already typed. The code then shows with the
        // digit dropped and the letters in upper case.
        typeCode("1" + code.drop(2).lowercase())
        waitForText(code)
        click("Join")
        waitForText("Party $code")
        waitForText("Host · Connected")
        waitForText("${me.name} (you)")
        click("Leave")
        waitForText("Daily Challenge")

        // A party already playing refuses newcomers with the server's reason.
        val busy = newCode()
        apiJoin(host, busy)
        apiJoin(other, busy)
        // Two members let the host start, which puts the party mid-game before the app asks to
        // join.
        api.post("api/party/$busy/start", host.token)
        openParty()
        typeCode(busy)
        click("Join")
        waitForText("That party is mid-game — wait for the next one.")

        // A link joins the party it names.
        val linked = newCode()
        apiJoin(host, linked)
        // The link's code is lowercase, and the screen then shows it in upper case.
        openLink("quizzie://party/${linked.lowercase()}")
        waitForText("Party $linked")
        waitForText(host.name)
        waitForText("Waiting for the host to start…")
    }

    @Test
    fun lobbyShowsPlayersTheHostsControlsAndReconnects() {
        val me = newPlayer()
        val guest = newPlayer()
        signIn(me)
        // hostParty joins a fresh code, so the app's player is the only member and the host.
        val code = hostParty()
        waitForText("Waiting for at least 2 players.")
        rule.onNodeWithText("Start").assertIsNotEnabled()
        apiJoin(guest, code)
        // The guest has no stream open, so shows as disconnected.
        waitForText(guest.name)
        waitForText("Disconnected")
        // With two members, Start is enabled even though the guest is disconnected.
        rule.onNodeWithText("Start").assertIsEnabled()
        click("History")
        waitForText("Topic: History")
        click("Hard")
        // Taps the five-question count option.
        click("5")
        waitForText("Difficulty: Hard · 5 questions")
        // A typed topic replaces History once Use is pressed.
        rule.onNode(hasSetTextAction() and hasText("Or invent a topic")).performTextInput("Dinosaurs")
        click("Use")
        waitForText("Topic: Dinosaurs")

        // The server drops the stream: "Reconnecting…" until it is back.
        api.post("api/party/$code/leave", me.token)
        waitForText("Reconnecting…")
        // Rejoining through the api puts the player back in the party. passTime then runs the main
        // looper past the reconnect pause so the app opens a new stream.
        apiJoin(me, code)
        passTime(1_600)
        gone("Reconnecting…")
        // Hosting passed to the guest while this player was away.
        waitForText("Waiting for the host to start…")
    }

    @Test
    fun playAQuestionThroughRevealReportAndNext() = withQuickParty(delayMs = 1_000) {
        val me = newPlayer()
        val guest = newPlayer()
        signIn(me)
        val code = hostParty()
        apiJoin(guest, code)
        waitForText(guest.name)
        click("Start")
        waitForText("Getting the questions ready…")
        waitForText("Get ready!")
        waitForText("Question 1 of 10")
        waitForText("20s")
        // Neither player has answered yet.
        waitForText("0 of 2 locked in")
        // The guest answers wrong through the api first, then the app answers right.
        val q = playQuestion(0, guest, code)
        waitForText("Correct! +", substring = true)
        waitForText("#1 · ", substring = true)
        waitForText(q.explanation)
        click("Report")
        waitForText("This question was set aside — it won't count for anyone.")
        // The voided question's points are taken back, leaving the app's player first with 0
        // points and 0 correct.
        waitForText("#1 · 0 points · 0 correct", substring = true)
        // The snackbars would sit over the buttons.
        gone("Thanks — that question's been set aside.")
        gone("A question was set aside — it won't count for anyone.")
        click("Next")
        waitForText("Question 2 of 10")
        val next = shownQuestion()
        click(next.options[0])
        // The app's answer is in; the guest's api answer below ends the question and brings the
        // reveal.
        waitForText("Locked in ✓")
        // Locked in once: a second tap changes nothing.
        click(next.options[1])
        api.post("api/party/$code/answer", guest.token, JSONObject().put("questionIndex", 1).put("answerIndex", 3))
        // The reveal names the first option, so the second tap was ignored.
        waitForText("Your answer: ${next.options[0]}")
    }

    @Test
    fun podiumShowsTheWinnerMySummaryAndALevelUpThenPlayAgainAndAClosedParty() = withQuickParty {
        val me = newPlayer()
        val guest = newPlayer()
        // Five XP short of level 2, so this party's win levels up.
        synchronized(server.lock) { server.users.getValue(me.id).xp = 95 }
        signIn(me)
        val code = hostParty()
        apiJoin(guest, code)
        // Settings go through the api as the host: Science with three questions keeps the party
        // short.
        api.put("api/party/$code/settings", me.token, JSONObject().put("topicId", "science").put("count", 3))
        waitForText("Difficulty: Normal · 3 questions")
        click("Start")
        // For each question: wait for its number, have the guest answer wrong and the app right,
        // then tap Next.
        repeat(3) { i ->
            waitForText("Question ${i + 1} of 3")
            playQuestion(i, guest, code)
            click("Next")
        }
        waitForText("You won! 🏆")
        waitForText("Level up! You're now level 2 🎉")
        // The level-up dialog covers the summary until it is dismissed.
        rule.onNodeWithText("Nice!").performClick()
        gone("Level up! You're now level 2 🎉")
        // 95 + 55 = 150, which passes the mark five above 95 and reaches level 2.
        waitForText("+55 XP (incl. +25 bonus)")
        waitForText("+16 gilt")
        waitForText("Level 1 → 2")
        waitForText("Bright Spark", substring = true)
        // Play again returns both players to the lobby of the same party.
        click("Play again")
        waitForText("Players (2)")
        waitForText("Start")

        // The party goes away while the stream is down: the screen says why, and Leave goes home.
        api.post("api/party/$code/leave", me.token)
        waitForText("Reconnecting…")
        // Runs past the reconnect pause, so the app tries again and finds the party gone.
        passTime(1_600)
        waitForText("The party's over")
        waitForText("That party has ended.")
        click("Leave")
        waitForText("Daily Challenge")
    }
}
