/*
 * Robolectric tests drive the Compose screens for onboarding, the specialism picker and settings,
 * then check each change against the HTTP api or the local settings store. Most tests start with a
 * new player from newPlayer and act on nodes found by text or content description. Because screen
 * changes land asynchronously, the tests wait for text to appear before they assert. The last test
 * builds SpecialistViewModel directly and runs the main looper by hand, so it can watch the view
 * model handle a save the server refuses.
 */
package app.baseline.settings

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.VibratorManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.baseline.AppTest
import app.baseline.data.ServiceLocator
import app.baseline.data.dto.TopicDto
import app.baseline.ui.specialist.SpecialistViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator

/** Onboarding, switching specialism and the settings screen (issue 7). */
class SettingsTest : AppTest() {

    /**
     * Polls for up to ten seconds until no node carries the text; waitUntil fails the test with a
     * timeout if the text never goes away.
     */
    private fun gone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /**
     * Reads the specialism from the server rather than the screen; optJSONObject gives null when
     * the profile has no specialistTopic, so the result is null for a player without one, while a
     * missing user object throws.
     */
    private fun specialistOf(token: String): String? =
        api.get("api/me/profile", token).getJSONObject("user").optJSONObject("specialistTopic")?.getString("id")

    /**
     * Waits for Sign out because that text is what marks the settings screen as drawn.
     */
    private fun openSettings() {
        rule.onNodeWithContentDescription("Settings").performClick()
        waitForText("Sign out")
    }

    @Test
    fun newPlayerPicksASpecialismAndHomeStopsAsking() {
        val name = uniqueName()
        waitForText("Create account")
        rule.onNode(hasSetTextAction() and hasText("Username")).performTextInput(name)
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput("secret1")
        rule.onNodeWithText("Create account").performClick()
        // Creating an account lands on the specialism picker, and the test also waits for the
        // History option, since the options can appear after the heading.
        waitForText("Pick your specialism")
        waitForText("History")
        rule.onNodeWithText("History").performClick()
        // The picker closing and then the username showing is what marks home as loaded.
        gone("Pick your specialism")
        waitForText(name)
        // A separate api login gives a token, so the saved specialism is checked on the server
        // apart from the app's own session.
        val token = api.post("api/auth/login", null, JSONObject().put("username", name).put("password", "secret1"))
            .getString("accessToken")
        assertEquals("history", specialistOf(token))
        // Home has read the profile with its specialism and no longer sends the player back.
        rule.activityRule.scenario.recreate()
        waitForText(name)
        // waitForIdle lets any navigation started by the recreated home finish, so the empty check
        // below cannot pass just because the picker had not been pushed yet.
        rule.waitForIdle()
        assertTrue(rule.onAllNodes(hasText("Pick your specialism")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun switchingSpecialismIsSavedAndTheTopicListShowsIt() {
        val player = newPlayer()
        signIn(player)
        openSettings()
        // performScrollTo is needed because the entry can sit below the visible part of the
        // settings list.
        rule.onNodeWithText("Specialism").performScrollTo().performClick()
        waitForText("Your specialism")
        rule.onNodeWithText("History").performClick()
        // Settings showing again marks the pick as done, so the server is queried only after that.
        waitForText("Sign out")
        assertEquals("history", specialistOf(player.token))
        rule.onNodeWithContentDescription("Back").performClick()
        waitForText("Play")
        rule.onNodeWithText("Play").performClick()
        waitForText("Round of 10")
        rule.onNodeWithText("Round of 10").performClick()
        // The wait needs one node that holds both the topic name and the badge text, so the badge
        // has to be part of the History card's merged node.
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasText("History") and hasText("⭐ Your specialism")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun switchesPreviewsAndLinks() {
        signIn(newPlayer())
        openSettings()
        val store = ServiceLocator.settingsStore
        // The switches show what the store holds.
        rule.onNodeWithText("Haptics").performScrollTo().performClick()
        // One click turns the switch off, and the wait matches the row by its label and its off
        // state together.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Haptics") and isOff()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Sound").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Sound") and isOff()).fetchSemanticsNodes().isNotEmpty() }
        // first() reads each flow's current value, and the || fails the check if either is still
        // on, so the store is checked apart from what the switches show.
        assertFalse(runBlocking { store.hapticsEnabled.first() || store.soundEnabled.first() })

        // The haptic preview buzzes even with haptics switched off.
        ShadowVibrator.reset()
        rule.onNodeWithText("Preview haptics").performScrollTo().performClick()
        // The Robolectric shadow of the default vibrator records the last pattern, and
        // contentEquals compares the arrays element by element.
        val vibrator = ApplicationProvider.getApplicationContext<Context>()
            .getSystemService(VibratorManager::class.java)!!.defaultVibrator
        assertTrue(shadowOf(vibrator).pattern.contentEquals(longArrayOf(0, 24, 70, 32)))
        // The sound preview is only clicked; nothing here checks what was played.
        rule.onNodeWithText("Preview sound").performScrollTo().performClick()

        rule.onNodeWithText("Haptics").performScrollTo().performClick()
        rule.onNodeWithText("Sound").performScrollTo().performClick()
        // Exactly two nodes must be on: both switches are back on, and no other toggleable node on
        // this screen is on.
        rule.waitUntil(10_000) { rule.onAllNodes(isOn()).fetchSemanticsNodes().size == 2 }
        assertTrue(runBlocking { store.hapticsEnabled.first() && store.soundEnabled.first() })

        // Themes opens its own screen, so Back has to bring settings back before the next entry
        // can be reached.
        rule.onNodeWithText("Themes").performScrollTo().performClick()
        waitForText("Wear a theme")
        rule.onNodeWithContentDescription("Back").performClick()
        waitForText("Sign out")
        rule.onNodeWithText("Fix-it queue").performScrollTo().performClick()
        // The last entry replaces settings. Waiting for Sign out to disappear first keeps the next
        // wait from matching the settings row that has the same label.
        gone("Sign out")
        waitForText("Fix-it queue")
    }

    @Test
    fun exportIsShownAndSharedThenSignOutReturnsToSignIn() {
        val player = newPlayer()
        signIn(player)
        openSettings()
        rule.onNodeWithText("Export my data").performScrollTo().performClick()
        waitForText("Your data")
        // The export is shown as JSON text, so a substring match finds the username field inside
        // it.
        waitForText("\"username\":\"${player.name}\"", substring = true)
        rule.onNodeWithText("Share").performClick()
        // Share starts a chooser; the shadow returns the next intent the activity started, without
        // launching anything.
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        // getParcelableExtra without a class argument is deprecated on newer API levels, which is
        // why the warning is suppressed.
        @Suppress("DEPRECATION")
        val shared = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text must contain the player's id, which ties the chooser's payload to this
        // export.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains(player.id))
        rule.onNodeWithText("Close").performClick()
        gone("Your data")

        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        waitForText("Create account")
        // Sign-out is checked twice: on screen through the account form, and in the repository.
        assertFalse(ServiceLocator.authRepository.isLoggedIn())
    }

    @Test
    fun aPickTheServerRefusesKeepsTheSpecialismAndReportsWhy() {
        val player = newPlayer()
        signIn(player)
        // The view model is built on the same repositories the app uses, so its saves reach the
        // running server.
        val model = SpecialistViewModel(ServiceLocator.topicRepository, ServiceLocator.profileRepository)
        // The view model lives outside the composition, so the main looper is run here by hand.
        val until = { cond: () -> Boolean -> rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() } }
        // Waits for the first load to finish with a known specialism, which is then kept as the
        // value that must not change.
        until { !model.state.value.loading && model.state.value.currentId != null }
        val before = model.state.value.currentId
        var error: String? = null
        var saved = 0
        // This topic id is one the server does not know, so saving it is refused.
        val ghost = TopicDto("no-such-topic", "Ghost", false, 0, 0, 0)
        rule.runOnIdle {
            // Both picks are made in the same idle block, before the reply to the first one can
            // arrive.
            model.pick(ghost, { saved++ }) { error = it }
            // A second pick while the first is on its way is ignored.
            model.pick(model.state.value.topics.last(), { saved++ }) { error = it }
        }
        until { error != null }
        // The server's message reaches the error callback, and the success callback never runs.
        // savingId is cleared again, and neither the view model nor the server has a different
        // specialism.
        assertEquals("No such topic.", error)
        assertEquals(0, saved)
        assertNull(model.state.value.savingId)
        assertEquals(before, model.state.value.currentId)
        assertEquals(before, specialistOf(player.token))
    }
}
