/*
 * Drives the leaderboards, player stats, daily board, achievements and duel list through the app's
 * screens, while the other players are set up through the HTTP api. The base class holds the api
 * side: playRound starts a round session and passes the response to finish, which answers each
 * served question by looking up its correct index and then completes the session; duel builds a
 * challenge on top of finish. Its screen helpers wait for a screen to settle before acting: gone
 * waits for text to vanish, and scrollTo waits until a single scrollable list remains. Each test
 * first seeds play through the api, then signs in and checks what the screens show, and some
 * confirm the outcome by reading the api back.
 */
package app.baseline.meta

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import app.baseline.AppTest
import app.baseline.stub.SeedQuestions
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Shared set-up and navigation for the boards, stats, daily, achievements and duels tests (issue 5). */
abstract class MetaTestBase : AppTest() {

    /** Plays the session [started] answered through the HTTP api: the first [correct] right, the rest wrong. */
    fun finish(player: Player, started: JSONObject, correct: Int = 10) {
        // The session id comes from the start response's session object, and every answer and the
        // final complete call address it.
        val sid = started.getJSONObject("session").getString("id")
        // Copies the served questions out of the JSONArray in the order they were served, so the
        // index i below counts from the first question.
        val served = started.getJSONArray("questions").let { a -> List(a.length()) { a.getJSONObject(it) } }
        served.forEachIndexed { i, q ->
            val right = SeedQuestions.correctIndexOf(q.getString("text"))!!
            // Questions with index below correct get the right answer. The rest get the next index
            // round four, which differs from the right one for any index from 0 to 3. For example,
            // correct = 7 answers questions 0 to 6 right and 7 to 9 wrong.
            api.post("api/quiz/sessions/$sid/answer", player.token, JSONObject()
                .put("sessionQuestionId", q.getString("sessionQuestionId"))
                .put("answerIndex", if (i < correct) right else (right + 1) % 4))
        }
        // The session is completed after the last answer, and the tests then read its results on
        // the boards and stats.
        api.post("api/quiz/sessions/$sid/complete", player.token)
    }

    /**
     * Starts a round on [topicId] at [difficulty] and plays it through finish, with the first
     * [correct] answers right.
     */
    fun playRound(player: Player, topicId: String = "science", difficulty: String = "normal", correct: Int = 10) =
        finish(player, api.post("api/quiz/sessions", player.token,
            JSONObject().put("topicId", topicId).put("mode", "round").put("difficulty", difficulty)), correct)

    /** [from] challenges [to] on a topic; with [play] set, [from] also plays their half. */
    fun duel(from: Player, to: Player, topicId: String, play: Boolean): String {
        // The challenge response is handed to finish as a session start, so it can play [from]'s
        // half.
        val started = api.post("api/challenges", from.token, JSONObject().put("opponentId", to.id).put("topicId", topicId))
        // Five right out of ten gives the score that the duel list shows as 5/10.
        if (play) finish(from, started, correct = 5)
        // Returns the id at the head of [to]'s challenge list, in the order the api lists them.
        return challenges(to).first().getString("id")
    }

    /**
     * Reads [p]'s challenges from the api as a list of JSON objects, which is empty when they have
     * none.
     */
    fun challenges(p: Player): List<JSONObject> =
        api.get("api/challenges", p.token).getJSONArray("challenges").let { a -> List(a.length()) { a.getJSONObject(it) } }

    /**
     * Blocks until no node carries [text]; waitUntil throws after ten seconds. The tests use it to
     * know that a screen has left.
     */
    fun gone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Nodes inside the card that shows [text]. */
    fun inCardOf(text: String): SemanticsMatcher = hasAnyAncestor(hasAnyChild(hasText(text)))

    /**
     * onNodeWithText fails when more than one node matches, so [text] must be unique on screen.
     */
    fun clickScrolled(text: String) {
        waitForText(text)
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    /** Scrolls the one list on screen (once the previous screen has left) to [matcher]. */
    fun scrollTo(matcher: SemanticsMatcher) {
        // While one screen replaces another, both lists can be in the tree, and onNode fails on
        // more than one match. So this waits for a single scrollable node first.
        rule.waitUntil(10_000) { rule.onAllNodes(hasScrollAction()).fetchSemanticsNodes().size == 1 }
        rule.onNode(hasScrollAction()).performScrollToNode(matcher)
    }

    /** Scrolls the board to [name] and taps the row. */
    fun tapRow(name: String) {
        // Scrolling first brings the row into the tree, because rows further down the list are not
        // composed yet.
        scrollTo(hasText(name))
        rule.onNodeWithText(name).performClick()
    }

    fun openGlobalFromHome() {
        clickScrolled("Leaderboards")
        clickScrolled("🌍 Global leaderboard")
        waitForText("Global leaderboard")
        // Waiting for the hub's link to vanish, and not only for the title to appear, means the
        // hub has left before callers scroll or tap.
        gone("🌍 Global leaderboard")
    }
}

/**
 * Each test makes its players with newPlayer and seeds their play through the api before signing
 * in.
 */
class MetaTest : MetaTestBase() {

    @Test
    fun hubOpensTheGlobalBoardAndARowOpensThatPlayersStats() {
        val rival = newPlayer()
        // Ten right answers in Science give the rival the specialism and the 100% that their stats
        // show.
        playRound(rival)
        val me = newPlayer()
        signIn(me)
        openGlobalFromHome()
        // The row is found by name, so other players on the board do not matter.
        tapRow(rival.name)
        waitForText("★ Specialist in Science")
        waitForText("Duel on their specialism")
        rule.onNodeWithText("100%").assertExists()
    }

    @Test
    fun topicBoardShowsXpAndBestStreakWithSpecialistsMarked() {
        val rival = newPlayer()
        playRound(rival, correct = 6)
        signIn(newPlayer())
        clickScrolled("Leaderboards")
        clickScrolled("Science")
        // The hub's link must be gone before scrollTo looks for the Science board's list.
        gone("🌍 Global leaderboard")
        scrollTo(hasText(rival.name))
        // Six right in a row: 60 XP plus a 5 XP bonus on each of the four from the third on.
        // A tappable row merges its texts into one node.
        rule.onNode(hasText(rival.name) and hasText("80 XP") and hasText("★ Specialist")).assertExists()
        // Switches the board's ordering; waiting for a 🔥 figure shows that the streak column has
        // loaded.
        rule.onNodeWithText("Best streak").performClick()
        waitForText("🔥", substring = true)
        scrollTo(hasText(rival.name))
        // The six right answers in a row from playRound make the rival's best streak 6.
        rule.onNode(hasText(rival.name) and hasText("🔥 6")).assertExists()
    }

    @Test
    fun specialistDuelFromTheEmptyDuelListCreatesAChallenge() {
        val rival = newPlayer()
        playRound(rival)
        signIn(newPlayer())
        rule.onNodeWithContentDescription("Challenges").performClick()
        // A fresh player has no challenges, so the duel list opens empty.
        waitForText("No duels yet")
        rule.onNodeWithText("+ New duel").performClick()
        waitForText("Global leaderboard")
        tapRow(rival.name)
        clickScrolled("Duel on their specialism")
        // The app creates the challenge in the background, so the test polls the rival's list
        // until it appears.
        rule.waitUntil(10_000) { challenges(rival).isNotEmpty() }
        // single fails if more than one challenge was made. Science comes from the rival's only
        // round.
        assertEquals("Science", challenges(rival).single().getString("topicName"))
    }

    @Test
    fun topicDuelUsesTheChosenTopic() {
        val rival = newPlayer()
        playRound(rival)
        signIn(newPlayer())
        openGlobalFromHome()
        tapRow(rival.name)
        clickScrolled("Duel on a topic")
        waitForText("History")
        rule.onNodeWithText("History").performClick()
        rule.onNodeWithText("Hard").performClick()
        // The chosen topic and Hard are sent with Start duel, and the topic is checked at the
        // rival's end.
        rule.onNodeWithText("Start duel").performClick()
        rule.waitUntil(10_000) { challenges(rival).isNotEmpty() }
        assertEquals("History", challenges(rival).single().getString("topicName"))
    }

    @Test
    fun myStatsShowTheDifficultySplitAndTopTopicsAndLeadToTheGlobalBoard() {
        val me = newPlayer()
        // Seven right out of ten on hard History give the 7/10 · 70% in the Hard card and the 95
        // XP in the History card.
        playRound(me, topicId = "history", difficulty = "hard", correct = 7)
        signIn(me)
        clickScrolled("⭐ Science · tap for your stats ›")
        waitForText("My stats")
        // inCardOf ties the figure to the card labelled Hard, so a 7/10 elsewhere on screen would
        // not match.
        rule.onNode(hasText("7/10 · 70%") and inCardOf("Hard")).assertExists()
        // Seven right in a row: 70 XP plus a 5 XP bonus on each of the five from the third on.
        rule.onNode(hasText("95 XP") and inCardOf("History")).assertExists()
        // From the stats screen, the Global leaderboard link leads to the board, where the
        // player's own row must be found.
        clickScrolled("Global leaderboard")
        gone("My stats")
        scrollTo(hasText(me.name))
    }

    @Test
    fun dailyShowsTodaysBoardAndPlayStartsTheRun() {
        val rival = newPlayer()
        // The daily run is started and finished through the api with four right, so the rival has
        // a row on today's board.
        finish(rival, api.post("api/daily/start", rival.token), correct = 4)
        val me = newPlayer()
        signIn(me)
        clickScrolled("Daily Challenge")
        waitForText("Play today's challenge")
        // The home entry must be gone before scrollTo looks for the daily screen's list.
        gone("Daily Challenge")
        scrollTo(hasText(rival.name))
        rule.onNode(hasText("4/10", substring = true) and inCardOf(rival.name)).assertExists()
        rule.onNodeWithText("Play today's challenge").performClick()
        // The run counts as started once the api reports today's daily as played for this player.
        rule.waitUntil(10_000) { api.get("api/daily", me.token).getBoolean("played") }
    }

    @Test
    fun anUnlockedAchievementCanBeWornAsTheTitleAndTakenOff() {
        val me = newPlayer()
        // A single round with one right answer leaves this player with the 2 unlocked achievements
        // that the header counts.
        playRound(me, correct = 1)
        signIn(me)
        rule.onNodeWithContentDescription("Achievements").performClick()
        waitForText("2 of 10 unlocked")
        // Reads the equipped entry from the profile; titleKey is absent when no title is worn.
        fun equipped() = api.get("api/me/profile", me.token).getJSONObject("equipped")
        // First Steps heads the shelf, so its Wear is the first one.
        rule.onAllNodesWithText("Wear")[0].performClick()
        waitForText("Your title ✓")
        assertEquals("first_round", equipped().getString("titleKey"))
        // Tapping the worn label again takes the title off, which removes titleKey from the
        // profile.
        rule.onNodeWithText("Your title ✓").performClick()
        gone("Your title ✓")
        assertFalse(equipped().has("titleKey"))
    }

    @Test
    fun duelListSplitsYourTurnPlaysItAndCancelsAnotherAfterConfirming() {
        val me = newPlayer()
        val rival = newPlayer()
        // The rival plays the History half with five right, so it lands under Your turn. mine is
        // read while this is the only challenge.
        val mine = duel(rival, me, "history", play = true)
        // The Music challenge is left unplayed, so it waits on the rival and offers Cancel.
        val other = duel(rival, me, "music", play = false)
        signIn(me)
        rule.onNodeWithContentDescription("Challenges").performClick()
        waitForText("Your turn")
        waitForText("In flight & finished")
        val waiting = "Waiting for ${rival.name} to play their half."
        // Matching Cancel inside the card with the waiting text keeps the tap off the other card's
        // buttons.
        val cancel = hasText("Cancel") and inCardOf(waiting)
        scrollTo(cancel)
        rule.onNode(cancel).performClick()
        waitForText("Cancel duel?")
        rule.onNodeWithText("Cancel duel").performClick()
        gone(waiting)
        // The cancelled challenge must be gone from the api list, not only from the screen.
        assertFalse(challenges(me).any { it.getString("id") == other })
        val play = hasText("Play") and inCardOf("${rival.name} scored 5/10. Beat it!")
        scrollTo(play)
        rule.onNode(play).performClick()
        // Play starts this player's half. The wait ends once the History challenge is no longer
        // their turn or has left the list.
        rule.waitUntil(10_000) { challenges(me).none { it.getString("id") == mine && it.getBoolean("yourTurn") } }
    }
}
