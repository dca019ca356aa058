package app.baseline.meta

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.baseline.data.ServiceLocator
import app.baseline.ui.meta.TopicLeaderboardViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The branches and error paths the issue-5 screens rest on. */
class MetaRulesTest : MetaTestBase() {

    /**
     * Checks at once without waiting; use it only after something on the same screen has been
     * waited for.
     */
    private fun absent(text: String, substring: Boolean = false) =
        assertTrue(rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isEmpty())

    @Test
    fun duelStartsShowOnlyOnOthersPagesAndTheSpecialismOneOnlyWithASpecialism() {
        val me = newPlayer()
        val plainName = uniqueName()
        // Registered through the api but never plays, so this player has no specialism.
        api.post("api/auth/register", null, JSONObject().put("username", plainName).put("password", "secret1"))
        signIn(me)
        openGlobalFromHome()
        tapRow(me.name)
        waitForText("That's you")
        absent("Duel on a topic")
        rule.onNodeWithContentDescription("Back").performClick()
        gone("That's you")
        tapRow(plainName)
        waitForText("Duel on a topic")
        absent("Duel on their specialism")
        absent("★ Specialist in", substring = true)
    }

    @Test
    fun cancellingADuelTheOtherSideAlreadyWithdrewShowsTheServersMessage() {
        val me = newPlayer()
        val rival = newPlayer()
        val id = duel(rival, me, "geography", play = false)
        signIn(me)
        rule.onNodeWithContentDescription("Challenges").performClick()
        waitForText("Cancel")
        // Withdrawn after the list already shows Cancel, so the screen still offers a duel the
        // server no longer has.
        api.post("api/challenges/$id/withdraw", rival.token)
        scrollTo(hasText("Cancel"))
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Cancel duel").performClick()
        waitForText("No such duel.")
    }

    @Test
    fun aPlayedDailyShowsTheStreakInsteadOfPlay() {
        val me = newPlayer()
        finish(me, api.post("api/daily/start", me.token), correct = 3)
        signIn(me)
        clickScrolled("Daily Challenge")
        waitForText("You've played today — come back tomorrow ✓")
        waitForText("📅 1-day streak")
        absent("Play today's challenge")
    }

    @Test
    fun aFailedLoadOffersTryAgainThatRecovers() {
        val me = newPlayer()
        // Tokens issued now are already expired, so every call fails until the lifetime is back.
        server.accessTokenLifetimeMs = 0
        try {
            // With expired tokens the profile never loads, so sign-in does not wait for it.
            signIn(me, awaitProfile = false)
            clickScrolled("Leaderboards")
            waitForText("Try again")
        } finally {
            server.accessTokenLifetimeMs = 15 * 60_000L
        }
        rule.onNodeWithText("Try again").performClick()
        waitForText("Science")
        gone("Try again")
    }

    @Test
    fun aTopicBoardKeepsOnlyTheAnswerForTheBoardShownAndReportsAnUnknownTopic() {
        val rival = newPlayer()
        playRound(rival, topicId = "music", correct = 4)
        signIn(newPlayer())
        // The XP board's answer is still on its way when the streak board is picked.
        val model = TopicLeaderboardViewModel(ServiceLocator.metaRepository, "music")
        // Picked right after construction, while the XP board's request is still pending.
        model.select("streak")
        // The models live outside composition, so the main looper is run by hand while waiting.
        val looper = shadowOf(Looper.getMainLooper())
        rule.waitUntil(10_000) { looper.idle(); !model.state.value.loading }
        // Time for a late answer of the other board to land, were it kept.
        Thread.sleep(300)
        // Delivers any late answer so that, were it kept, it would show in the state checked
        // below.
        looper.idle()
        val expected = api.get("api/topics/music/leaderboard?board=streak", rival.token).getJSONArray("entries")
        val shown = model.state.value
        assertEquals("streak", shown.board)
        // The values must match the server's streak board entry by entry and in order.
        assertEquals(List(expected.length()) { expected.getJSONObject(it).getInt("value") }, shown.entries.map { it.value })
        val unknown = TopicLeaderboardViewModel(ServiceLocator.metaRepository, "no-such-topic")
        // Polls with the looper idled, as the model is not driven by composition.
        rule.waitUntil(10_000) { looper.idle(); unknown.state.value.error != null }
        assertEquals("No such topic.", unknown.state.value.error)
    }
}
