package app.baseline.party

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.baseline.AppTest
import app.baseline.stub.SeedQuestions
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Shared steps for the party night tests (issue 9): the app is one player, the HTTP api the others. */
// A phone-sized screen: on Robolectric's default 320x470 the Play sheet's last option gets no height.
@Config(qualifiers = "w411dp-h891dp")
abstract class PartyTestBase : AppTest() {

    /**
     * Party questions come from the seed topics only, so these are all the screen can show.
     */
    private val known = SeedQuestions.topics.flatMap { it.questions }

    /** A party code no other test uses. */
    fun newCode(): String = List(4) { ('A'..'Z').random() }.joinToString("")

    /** Short party phases for one test; [body] runs with them, the defaults come back after. */
    fun withQuickParty(revealMs: Int = 60_000, delayMs: Long = 50, body: () -> Unit) {
        server.partyDelayMs = delayMs
        server.partyRevealMs = revealMs
        try {
            body()
        } finally {
            server.partyDelayMs = 1_500
            server.partyRevealMs = 6_000
        }
    }

    /** From home's Play sheet to the party's code entry. */
    fun openParty() {
        rule.onNodeWithText("Play").performClick()
        waitForText("Party Night 🎉")
        rule.onNodeWithText("Party Night 🎉").performClick()
        waitForText("Party code")
    }

    /** Opens the party screen and starts a new party, hosted by the app's player; returns its code. */
    fun hostParty(): String {
        openParty()
        val code = newCode()
        typeCode(code)
        click("Join")
        // Start shows only to the host, so it marks the join as done with this player hosting.
        waitForText("Start")
        return code
    }

    /**
     * Text goes in after whatever the field already holds.
     */
    fun typeCode(text: String) = rule.onNode(hasSetTextAction() and hasText("Party code")).performTextInput(text)

    fun click(text: String) {
        waitForText(text)
        // Through the click action itself: a touch at the screen's very edge can miss the button.
        rule.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    fun gone(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isEmpty()
    }

    fun apiJoin(p: Player, code: String) = api.post("api/party/$code/join", p.token)

    /** The app opens a `quizzie://party/…` link while it runs, as Android hands it over. */
    fun openLink(link: String) = rule.runOnUiThread {
        // Activity.onNewIntent is protected, so it is reached by reflection on the UI thread.
        val onNewIntent = Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
        onNewIntent.isAccessible = true
        onNewIntent.invoke(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    /** The question the screen shows. */
    fun shownQuestion(): SeedQuestions.Question {
        var found: SeedQuestions.Question? = null
        rule.waitUntil(10_000) {
            found = known.firstOrNull { rule.onAllNodesWithText(it.text).fetchSemanticsNodes().isNotEmpty() }
            found != null
        }
        // waitUntil throws when 10 s pass with no match, so found is set here.
        return found!!
    }

    /** The app answers question [index] right, [other] answers it wrong through the api; then the reveal. */
    fun playQuestion(index: Int, other: Player, code: String): SeedQuestions.Question {
        val q = shownQuestion()
        api.post("api/party/$code/answer", other.token,
            JSONObject().put("questionIndex", index).put("answerIndex", (q.correctIndex + 1) % 4))
        // The guest's answer is in first, so the app's answer is the second of two and closes the
        // question.
        waitForText("1 of 2 locked in")
        click(q.options[q.correctIndex])
        waitForText("Your answer: ${q.options[q.correctIndex]}")
        return q
    }

    /** Lets the main looper's clock (the reconnect pause) run on by [ms]. */
    fun passTime(ms: Long) {
        // The looper's clock runs on by ms; waitForIdle then lets Compose settle.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        rule.waitForIdle()
    }
}
