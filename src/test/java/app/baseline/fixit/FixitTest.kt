package app.baseline.fixit

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.baseline.AppTest
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The fix-it queue (issue 8). */
class FixitTest : AppTest() {

    /** A question of a topic made for this test, as the session served it. */
    data class Q(val id: String, val text: String, val topicName: String)

    /**
     * Waits up to 10 s until no node shows [text]; fails if it stays.
     */
    private fun gone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Plays a round of a fresh topic through the HTTP api: answers [correct] right, flags the next ones with [reasons]. */
    private fun flagged(player: Player, vararg reasons: String, correct: Int = 0): List<Q> {
        // A fresh topic keeps its questions apart from other tests, so matching queue entries by
        // text stays unambiguous.
        val topicName = "Mend ${uniqueName()}"
        val topicId = api.post("api/topics", player.token, JSONObject().put("name", topicName))
            .getJSONObject("topic").getString("id")
        val started = api.post("api/quiz/sessions", player.token,
            JSONObject().put("topicId", topicId).put("mode", "round").put("difficulty", "normal"))
        val sid = started.getJSONObject("session").getString("id")
        val served = started.getJSONArray("questions").let { a -> List(a.length()) { a.getJSONObject(it) } }
        for (q in served.take(correct)) {
            // This only parses questions of the form "what is X + Y?"; !! fails the test on any
            // other text. The right option is the sum as text, e.g. "what is 3 + 4?" picks "7";
            // indexOf gives -1 if no option matches.
            val (x, y) = Regex("""what is (\d+) \+ (\d+)\?""").find(q.getString("text"))!!.destructured
            val options = q.getJSONArray("options").let { a -> List(a.length()) { a.getString(it) } }
            api.post("api/quiz/sessions/$sid/answer", player.token, JSONObject()
                .put("sessionQuestionId", q.getString("sessionQuestionId"))
                .put("answerIndex", options.indexOf((x.toInt() + y.toInt()).toString())))
        }
        // Flags the questions after the correct ones, one per reason in order; if fewer questions
        // remain than reasons, fewer are flagged.
        val flaggedOnes = served.drop(correct).take(reasons.size)
        flaggedOnes.forEachIndexed { i, q ->
            api.post("api/quiz/sessions/$sid/flag", player.token,
                JSONObject().put("sessionQuestionId", q.getString("sessionQuestionId")).put("reason", reasons[i]))
        }
        api.post("api/quiz/sessions/$sid/complete", player.token)
        val queue = queue(player.token)
        return flaggedOnes.map { q ->
            val text = q.getString("text")
            // The session hands out sessionQuestionId, not the queue id, so the queue entry is
            // found by its text; first throws if the flagged question is not queued.
            val dto = queue.first { it.getString("text") == text }
            Q(dto.getString("id"), text, topicName)
        }
    }

    private fun queue(token: String): List<JSONObject> =
        api.get("api/questions/fixit", token).getJSONArray("questions").let { a -> List(a.length()) { a.getJSONObject(it) } }

    /** Nodes inside the card that shows [text]. */
    private fun inCardOf(text: String): SemanticsMatcher = hasAnyAncestor(hasAnyChild(hasText(text)))

    private fun openQueueFromHome() {
        waitForText("Fix-it queue")
        rule.onNodeWithText("Fix-it queue").performScrollTo().performClick()
        // Home must leave and the queue's list must exist before any scroll, or the scroll could
        // hit the wrong screen.
        gone("Daily Challenge")
        rule.waitUntil(10_000) { rule.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Needs exactly one scrollable node on screen; onNode fails if there are several.
     */
    private fun scrollTo(matcher: SemanticsMatcher) = rule.onNode(hasScrollAction()).performScrollToNode(matcher)

    @Test
    fun flaggedQuestionsShowInTheirSectionsWithReasonsAndBounty() {
        val player = newPlayer()
        val (wrong, typo) = flagged(player, "wrong answer", "typo")
        signIn(player)
        openQueueFromHome()
        waitForText("⚠️ Suspected wrong — review")
        scrollTo(hasText(wrong.text))
        rule.onNode(hasText("Flagged: wrong answer") and inCardOf(wrong.text)).assertExists()
        rule.onNode(hasText("+15 XP bounty") and inCardOf(wrong.text)).assertExists()
        rule.onNode(hasText("${wrong.topicName} · normal") and inCardOf(wrong.text)).assertExists()
        scrollTo(hasText(typo.text))
        rule.onNode(hasText("Flagged: Typo or wording") and inCardOf(typo.text)).assertExists()
        scrollTo(hasText("🔧 Needs mending"))
        // Every suspected-wrong question is listed before every one that only needs mending.
        val indexOf = rule.onNode(hasScrollAction()).fetchSemanticsNode().config[SemanticsProperties.IndexForKey]
        val (suspects, mending) = queue(player.token).partition { it.getBoolean("suspect") }
        assertTrue(suspects.any { it.getString("id") == wrong.id } && mending.any { it.getString("id") == typo.id })
        // IndexForKey maps an item key, here the question id, to its list position; the last
        // suspect must sit above the first mending item.
        assertTrue(suspects.maxOf { indexOf(it.getString("id")) } < mending.minOf { indexOf(it.getString("id")) })
    }

    @Test
    fun correctingAQuestionAwardsXpWithTheLevelUpAndItLeavesTheQueue() {
        val player = newPlayer()
        // Seven right in a row is 95 XP, just short of level 2; the 15 XP bounty crosses it.
        val (q) = flagged(player, "typo", correct = 7)
        signIn(player)
        openQueueFromHome()
        val edit = hasText("Correct it") and inCardOf(q.text)
        scrollTo(edit)
        rule.onNode(edit).performClick()
        waitForText("Save")
        // Cleared first, since performTextInput adds to what the field already holds.
        rule.onNode(hasSetTextAction() and hasText("Question")).performTextClearance()
        rule.onNode(hasSetTextAction() and hasText("Question")).performTextInput(q.text + " (mended)")
        rule.onNodeWithText("Save").performClick()
        waitForText("Fixed — +15 XP. Level up! You're level 2.")
        gone(q.text)
        assertFalse(queue(player.token).any { it.getString("id") == q.id })
        assertTrue(api.get("api/me/profile", player.token).getJSONObject("user").getInt("level") == 2)
    }

    @Test
    fun removingAQuestionAsksFirstAndKeepItBacksOut() {
        val player = newPlayer()
        val (q) = flagged(player, "wrong answer")
        signIn(player)
        openQueueFromHome()
        val remove = hasText("Remove from game") and inCardOf(q.text)
        scrollTo(remove)
        rule.onNode(remove).performClick()
        waitForText("Remove from the game?")
        rule.onNodeWithText("Keep it").performClick()
        gone("Remove from the game?")
        assertTrue(queue(player.token).any { it.getString("id") == q.id })
        rule.onNode(remove).performClick()
        waitForText("Remove from the game?")
        rule.onNodeWithText("Remove from the game").performClick()
        waitForText("Removed from the game — +5 XP.")
        gone(q.text)
        assertFalse(queue(player.token).any { it.getString("id") == q.id })
    }

    @Test
    fun aRejectedCorrectionKeepsTheEditorAndTheQuestion() {
        val player = newPlayer()
        val (q) = flagged(player, "typo")
        signIn(player)
        openQueueFromHome()
        val edit = hasText("Correct it") and inCardOf(q.text)
        scrollTo(edit)
        rule.onNode(edit).performClick()
        waitForText("Save")
        // With option 2 emptied, too few options remain; the server refuses and the editor must
        // stay open with Save usable.
        rule.onNode(hasSetTextAction() and hasText("Option 2")).performTextClearance()
        rule.onNodeWithText("Save").performClick()
        waitForText("A fix needs the question, at least two options and the right answer.")
        rule.onNodeWithText("Save").assertIsEnabled()
        rule.onNodeWithText("Cancel").performClick()
        gone("Save")
        rule.onNode(edit).assertExists()
        assertTrue(queue(player.token).any { it.getString("id") == q.id })
    }

    @Test
    fun aLoadErrorOffersTryAgainAndAnEmptyQueueSaysSo() {
        // A second player mends whatever is queued, leaving each question as it was.
        val other = newPlayer()
        // After this loop the queue is empty for every player, which the final "Nothing to mend"
        // depends on.
        for (dto in queue(other.token)) {
            api.post("api/questions/${dto.getString("id")}/correct", other.token, JSONObject()
                .put("text", dto.getString("text")).put("options", dto.getJSONArray("options"))
                .put("correctIndex", dto.getInt("correctIndex")).put("explanation", dto.getString("explanation")))
        }
        val player = newPlayer()
        // Tokens issued now are already expired, so every call fails until the lifetime is back.
        server.accessTokenLifetimeMs = 0
        try {
            // The profile cannot load while every call fails, so sign-in does not wait for it.
            signIn(player, awaitProfile = false)
            // The queue is reached through Settings here, which the failing calls do not block.
            rule.onNodeWithContentDescription("Settings").performClick()
            waitForText("Sign out")
            rule.onNodeWithText("Fix-it queue").performScrollTo().performClick()
            waitForText("Try again")
        } finally {
            // Restored before Try again, so the retry succeeds and shows the empty queue.
            server.accessTokenLifetimeMs = 15 * 60_000L
        }
        rule.onNodeWithText("Try again").performClick()
        waitForText("Nothing to mend")
        gone("Try again")
    }
}
