package app.baseline.quiz

import androidx.compose.ui.test.SemanticsNodeInteraction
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
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.shadows.ShadowLooper

/** Moves through home, the topic picker and the quiz like a player does. */
abstract class PlayTest : AppTest() {

    /** Questions the screen may show: the seed set plus those of the topics a test created. */
    private val known = SeedQuestions.topics.flatMap { it.questions }.toMutableList()

    /** A topic of its own for one test (ten computed questions), made through the API. */
    fun newTopic(player: Player): String {
        // Built from the tail of a unique name, so each test gets a topic of its own.
        val name = "Quiz" + uniqueName().drop(6)
        api.post("api/topics", player.token, JSONObject().put("name", name).put("forceNew", false))
        // generate(name) must give the same questions the server made for this name, or
        // shownQuestion never finds them.
        known += SeedQuestions.generate(name)
        return name
    }

    /** From home's Play sheet to the topic list of [mode]. */
    fun openTopics(mode: String = "Round of 10") {
        rule.onNodeWithText("Play").performClick()
        waitForText(mode)
        rule.onNodeWithText(mode).performClick()
        waitForText("New topic")
    }

    /** Picks [topic] (scrolling to it), then the difficulty, and plays. */
    fun startGame(topic: String, mode: String = "Round of 10", difficulty: String? = null) {
        openTopics(mode)
        waitForText("Science")
        // The topic list scrolls, and a new topic may sit below the fold.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(topic))
        click(topic)
        waitForText("Difficulty")
        // With no difficulty picked, the screen's default stands.
        difficulty?.let { rule.onNodeWithText(it).performClick() }
        click("Play")
        waitForText("Question 1", substring = true)
    }

    fun shownQuestion(): SeedQuestions.Question {
        var found: SeedQuestions.Question? = null
        rule.waitUntil(10_000) {
            found = known.firstOrNull { rule.onAllNodesWithText(it.text).fetchSemanticsNodes().isNotEmpty() }
            found != null
        }
        return found!!
    }

    /**
     * The next option round the list: with four options, correct 3 gives 0.
     */
    fun wrongOption(q: SeedQuestions.Question) = q.options[(q.correctIndex + 1) % q.options.size]

    /** Answers the shown question right or wrong and waits for the verdict. */
    fun answer(correct: Boolean): SeedQuestions.Question {
        val q = shownQuestion()
        click(if (correct) q.options[q.correctIndex] else wrongOption(q))
        waitForText(if (correct) "Correct!" else "Not quite", substring = true)
        return q
    }

    /** Scrolls [node] into view when it sits in a scrolling column, then taps it. */
    fun tap(node: SemanticsNodeInteraction) {
        // performScrollTo throws for a node outside a scrolling column; that is ignored and the
        // node is tapped in place.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    fun click(text: String) {
        waitForText(text)
        tap(rule.onNodeWithText(text))
    }

    fun clickLabel(description: String) = tap(rule.onNodeWithContentDescription(description))

    fun gone(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isEmpty()
    }

    /** Lets the main looper's clock (the countdown, the flash's timer) run on by [ms], a tick at a time. */
    fun passTime(ms: Long) {
        // 100 ms steps let each countdown tick run in turn; a remainder under 100 ms is dropped,
        // so 16_050 runs 160 ticks.
        repeat((ms / 100).toInt()) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
        rule.waitForIdle()
    }
}
