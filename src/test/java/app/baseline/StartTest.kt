package app.baseline

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.baseline.data.ServiceLocator
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Start, sign-in and the home hub (issue 2). */
class StartTest : AppTest() {

    /**
     * Matching on both the label and the text-input action picks the editable field, not some
     * other node that shows the same words.
     */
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
        // Recreating the activity must bring back the signed-in home screen without a second
        // sign-in.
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
        // Being signed in is not enough; the screen must also leave, which shows once no node
        // reads "Create account".
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Create account")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun emptyFieldsAndWrongPasswordShowAMessage() {
        // Tapping with both fields empty must show the message before any account is looked up.
        rule.onNodeWithText("Sign in").performClick()
        waitForText("Enter a username and a password.")
        val player = newPlayer()
        type("Username", player.name)
        type("Password", "not-it")
        rule.onNodeWithText("Sign in").performClick()
        // A substring match keeps this from pinning the exact wording of the wrong-password
        // message.
        waitForText("password", substring = true)
        rule.onNodeWithText("Create account").assertExists()
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndTheCallGoesThrough() {
        val player = newPlayer()
        // Tokens last 1.5 s and the test sleeps 2 s, so the token held at recreate is expired; the
        // name showing proves the refresh went through.
        server.accessTokenLifetimeMs = 1_500
        try {
            signIn(player)
            Thread.sleep(2_000)
            rule.activityRule.scenario.recreate()
            waitForText(player.name)
        } finally {
            // Restored in finally so later tests on the same server get 15-minute tokens (900,000
            // ms) even if this one fails.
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

    @Test
    fun tappingTheUpdateCommitsOnlyAGoodDownloadAndStartsTheInstallersConfirmation() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val finished = mutableListOf<Pair<Int, Boolean>>() // session id, committed (false: abandoned)
        app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) { finished += sessionId to success }
        })
        // Port 0 lets the system pick a free port, read back through files.address.port.
        val files = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        server.versionCode = 99
        server.downloadUrl = "http://127.0.0.1:${files.address.port}/quizzie-99.apk"
        fun tapUpdateAndAwaitTheSession(): Pair<Int, Boolean> {
            // Cleared before each tap so single() sees only this tap's session; a second finished
            // session fails the test.
            finished.clear()
            rule.onNodeWithText("Update").performScrollTo().performClick()
            // The session callback is delivered on the main looper, so it is idled on each poll or
            // the wait never ends.
            rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); finished.isNotEmpty() }
            return finished.single()
        }
        try {
            signIn(newPlayer())
            waitForText("Version 99 is ready to install.")
            // Nothing is served there yet: the 404 page is not committed.
            assertFalse(tapUpdateAndAwaitTheSession().second)
            val apk = "an update".toByteArray()
            // A 200 with these 9 bytes; the first tap got no handler, so that session must be
            // abandoned.
            files.createContext("/quizzie-99.apk") { it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.use { out -> out.write(apk) } }
            val (sessionId, committed) = tapUpdateAndAwaitTheSession()
            assertTrue(committed)
            // The installer asks the player to confirm, as the system does for an app that is not the installer.
            val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
            // Cleared so nextStartedActivity can only be the one the status broadcast starts.
            shadowOf(app).clearNextStartedActivities()
            app.sendBroadcast(Intent("${app.packageName}.UPDATE_STATUS").setPackage(app.packageName)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm))
            // Runs the receiver for the broadcast before the started activity is checked.
            ShadowLooper.idleMainLooper()
            assertEquals(confirm.action, shadowOf(app).nextStartedActivity?.action)
        } finally {
            server.versionCode = 1
            server.downloadUrl = ""
            files.stop(0)
        }
    }
}
