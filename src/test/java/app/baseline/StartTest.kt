package app.baseline

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.baseline.data.ServiceLocator
import org.junit.Assert.assertTrue
import org.junit.Test

/** Start, sign-in and the home hub (issue 2). */
class StartTest : AppTest() {

    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test
    fun signedInPlayerSeesHomeAndStaysSignedInAcrossRecreate() {
        val player = newPlayer()
        signIn(player)
        waitForText(player.name)
        waitForText("⭐ Science · tap for your stats ›")
        waitForText("✦")
        rule.onNodeWithText("Play").performClick()
        waitForText("How would you like to play?")
        rule.activityRule.scenario.recreate()
        waitForText("Daily Challenge")
        assertTrue(ServiceLocator.authRepository.isLoggedIn())
    }

    @Test
    fun registeringLeavesTheSignInScreen() {
        waitForText("Create account")
        type("Username", uniqueName())
        type("Password", "secret1")
        rule.onNodeWithText("Create account").performClick()
        rule.waitUntil(10_000) { ServiceLocator.authRepository.isLoggedIn() }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Create account")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun emptyFieldsAndWrongPasswordShowAMessage() {
        rule.onNodeWithText("Sign in").performClick()
        waitForText("Enter a username and a password.")
        val player = newPlayer()
        type("Username", player.name)
        type("Password", "not-it")
        rule.onNodeWithText("Sign in").performClick()
        waitForText("password", substring = true)
        rule.onNodeWithText("Create account").assertExists()
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndTheCallGoesThrough() {
        val player = newPlayer()
        server.accessTokenLifetimeMs = 1_500
        try {
            signIn(player)
            Thread.sleep(2_000)
            rule.activityRule.scenario.recreate()
            waitForText(player.name)
        } finally {
            server.accessTokenLifetimeMs = 15 * 60_000L
        }
    }

    @Test
    fun newerServerVersionOffersTheUpdate() {
        server.versionCode = 99
        try {
            signIn(newPlayer())
            waitForText("Version 99 is ready to install.")
        } finally {
            server.versionCode = 1
        }
    }
}
