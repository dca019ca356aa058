/*
 * Robolectric tests cover the topic list: the player's stats after play, opening a topic's
 * leaderboard, starting a chosen mode and difficulty, and creating topics. Topic creation includes
 * the prompt for a near match and the refusal of short names. Play data is set up through the HTTP
 * api before the screens are driven, and created topics are checked against the api's topic list.
 */
package app.baseline.topics

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.baseline.quiz.PlayTest
import app.baseline.stub.SeedQuestions
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Picking and creating topics (issue 4). */
class TopicsTest : PlayTest() {

    private fun typeName(name: String) {
        // The field is cleared first because every call reuses the one text field on the screen.
        val field = rule.onNode(hasSetTextAction())
        field.performTextClearance()
        field.performTextInput(name)
        click("Create")
    }

    private fun topicNames(player: Player): List<String> {
        val topics = api.get("api/topics", player.token).getJSONArray("topics")
        return (0 until topics.length()).map { topics.getJSONObject(it).getString("name") }
    }

    @Test
    fun topicListShowsYourStatsAndPlaysTheChosenModeAndDifficulty() {
        val player = newPlayer()
        val topic = newTopic(player)
        // Three right in a row on the new topic, played through the API: 10 + 10 + 15 XP, streak 3.
        val id = api.get("api/topics", player.token).getJSONArray("topics").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("name") == topic }.getString("id")
        }
        val session = api.post("api/quiz/sessions", player.token,
            JSONObject().put("topicId", id).put("mode", "round").put("difficulty", "normal"))
        val sid = session.getJSONObject("session").getString("id")
        val served = session.getJSONArray("questions")
        // Only the first three questions served are answered, each one correctly and with a client
        // time of 1000 ms.
        for (i in 0 until 3) {
            val q = served.getJSONObject(i)
            api.post("api/quiz/sessions/$sid/answer", player.token, JSONObject()
                .put("sessionQuestionId", q.getString("sessionQuestionId"))
                .put("answerIndex", SeedQuestions.correctIndexOf(q.getString("text"))).put("clientTimeMs", 1000))
        }
        api.post("api/quiz/sessions/$sid/complete", player.token)
        signIn(player)
        openTopics()
        waitForText("⭐ Your specialism")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(topic))
        // 10 + 10 + 15 = 35 XP and a streak of 3, shown on the topic's card.
        waitForText("35 XP · best streak 3")
        rule.onNodeWithContentDescription("$topic leaderboard").performClick()
        waitForText("By XP")
        rule.onNodeWithContentDescription("Back").performClick()
        waitForText("New topic")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(topic))
        click(topic)
        click("Endless")
        click("Easy")
        click("Play")
        waitForText("Question 1")
        waitForText("30s")
    }

    @Test
    fun creatingATopicCreatesMergesOrAsksAndRefusesShortNames() {
        val player = newPlayer()
        signIn(player)
        openTopics()
        waitForText("Science")
        // Input is cut at 60 characters; a name under two (after trimming) is never sent.
        rule.onNode(hasSetTextAction()).performTextInput("x".repeat(70))
        // Typing seventy x's leaves sixty in the field.
        rule.onNodeWithText("x".repeat(60)).assertExists()
        typeName(" a ")
        // Sleeping and then idling gives any reply time to arrive before the check that no error
        // appeared.
        Thread.sleep(500)
        rule.waitForIdle()
        rule.onNodeWithText("at least two", substring = true).assertDoesNotExist()

        // Builds a name unique to this run. Its plural is created first, so that the bare name can
        // then test the near-match prompt.
        val name = "Knot" + uniqueName().drop(6).replace("x", "")
        typeName(name + "s")
        waitForText("${name}s created — fresh questions are being written!")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("${name}s"))

        // A topic's existing name in different case is matched to that topic instead of being
        // created.
        typeName("science")
        waitForText("\"science\" is already covered by Science — jump in!")

        // The bare name is a near match for its plural, so the player is asked whether to jump in
        // or start their own.
        typeName(name)
        waitForText("\"$name\" is covered by ${name}s — jump in, or start your own?")
        click("Jump in")
        waitForText("\"$name\" is covered by ${name}s — jump in!")
        // Jump in creates nothing on the server.
        assertFalse(name in topicNames(player))

        typeName(name)
        click("Start my own")
        waitForText("$name created — fresh questions are being written!")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(name))
        // Start my own creates exactly one topic with that name.
        assertEquals(1, topicNames(player).count { it == name })
    }
}
