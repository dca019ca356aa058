/*
 * Robolectric tests cover the store screen: browsing, buying, themes, worn cosmetics, titles and
 * sound packs, plus two rules the view model keeps. Set-up goes straight through the HTTP api, by
 * buying items or playing perfect rounds for gilt and XP. The tests then act on the Compose
 * screens and check the results against the api, the local settings store or Robolectric shadows.
 * The UI helpers find a button by its label on the card that also shows an item's name, scroll the
 * one scrollable list to it, and wait out one-shot messages so the snackbar no longer hides the
 * list.
 */
package app.baseline.store

import android.content.ComponentName
import android.content.pm.PackageManager
import android.media.SoundPool
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import app.baseline.AppTest
import app.baseline.R
import app.baseline.data.ServiceLocator
import app.baseline.stub.SeedQuestions
import app.baseline.ui.feedback.Feedback
import app.baseline.ui.store.EmporiumViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The Gilded Emporium, themes and cosmetics (issue 6). */
class EmporiumTest : AppTest() {

    // ── set-up through the HTTP api ──

    /** A perfect round of ten through the api: +30 gilt and 165 XP. */
    private fun playPerfectRound(p: Player) {
        // Starts a science round on normal difficulty; the reply carries the session id and the
        // questions served.
        val started = api.post("api/quiz/sessions", p.token,
            JSONObject().put("topicId", "science").put("mode", "round").put("difficulty", "normal"))
        val sid = started.getJSONObject("session").getString("id")
        val qs = started.getJSONArray("questions")
        for (i in 0 until qs.length()) {
            val q = qs.getJSONObject(i)
            // Each answer is the index SeedQuestions gives as correct for that question's text, so
            // every answer in the round is right.
            api.post("api/quiz/sessions/$sid/answer", p.token, JSONObject()
                .put("sessionQuestionId", q.getString("sessionQuestionId"))
                .put("answerIndex", SeedQuestions.correctIndexOf(q.getString("text"))))
        }
        api.post("api/quiz/sessions/$sid/complete", p.token)
    }

    /**
     * Buys through the api, which skips the screen and its confirmation dialog.
     */
    private fun buy(p: Player, key: String) = api.post("api/store/buy", p.token, JSONObject().put("itemKey", key))
    private fun profile(p: Player) = api.get("api/me/profile", p.token)
    private fun equipped(p: Player) = profile(p).getJSONObject("equipped")
    private fun gilt(p: Player) = api.get("api/store", p.token).getInt("gilt")
    /**
     * Finds the item by its key in the store listing; first throws NoSuchElementException when no
     * item has that key.
     */
    private fun quantity(p: Player, key: String): Int {
        val items = api.get("api/store", p.token).getJSONArray("items")
        return (0 until items.length()).map { items.getJSONObject(it) }.first { it.getString("key") == key }.getInt("quantity")
    }

    // ── moving through the app ──

    private fun openEmporium() {
        // Home refreshes the profile (and the cached equipped slots) on each visit: let that land
        // before the Emporium changes the slots.
        Thread.sleep(500)
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Emporium").performClick()
        // Waiting for the Titles tab as well as the heading shows that the tab row has been drawn.
        waitForText("The Gilded Emporium")
        waitForText("Titles")
    }

    private fun tab(name: String) = rule.onNodeWithText(name).performClick()

    /** The button [label] on the card that shows [name]. */
    private fun onCard(label: String, name: String): SemanticsMatcher =
        hasText(label) and hasParent(hasAnyDescendant(hasText(name)))

    /**
     * Waits until a scrollable node exists, then scrolls it until the matching node is shown.
     * onNode needs exactly one scrollable node, so a second scrollable list on screen would make
     * this fail.
     */
    private fun scrollTo(matcher: SemanticsMatcher) {
        rule.waitUntil(10_000) { rule.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasScrollAction()).performScrollToNode(matcher)
    }

    private fun clickOnCard(label: String, name: String) {
        // Scrolling comes first because items of a lazy list that are off screen have no node to
        // click.
        scrollTo(onCard(label, name))
        rule.onNode(onCard(label, name)).performClick()
    }

    private fun click(text: String) {
        scrollTo(hasText(text))
        rule.onNodeWithText(text).performClick()
    }

    /**
     * The confirming Buy is the one inside the dialog, which sets it apart from the Buy button on
     * every card.
     */
    private fun confirmPurchase() = rule.onNode(hasText("Buy") and hasAnyAncestor(isDialog())).performClick()

    private fun gone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** A one-shot message: shown, then gone, so the snackbar no longer covers the list. */
    private fun says(text: String) {
        waitForText(text)
        gone(text)
    }

    private fun back() = rule.onNodeWithContentDescription("Back").performClick()

    /**
     * Reads the equipped map the app keeps locally, whereas equipped() asks the server.
     */
    private fun appEquipped() = runBlocking { ServiceLocator.settingsStore.equipped.first() }

    // ── jobs ──

    @Test
    fun browsingShowsBalanceStockByKindPricesAndOwnedMarks() {
        val p = newPlayer()
        // Together the two buys cost 175 of the 300 gilt a new player starts with, which leaves
        // the 125 shown below.
        buy(p, "fifty_fifty")
        buy(p, "frame_gemset")
        signIn(p)
        openEmporium()
        waitForText("125 gilt")
        waitForText("Lifelines")
        // A lifeline the player holds shows its count, while an owned cosmetic shows Owned.
        scrollTo(onCard("You have 1", "Fifty-Fifty"))
        scrollTo(onCard("Owned ✓", "Gemset Frame"))
        // Every section heading of the store tab must be reachable by scrolling.
        for (kind in listOf("Frames", "Card backs", "Sound packs", "Flames")) scrollTo(hasText(kind))
        scrollTo(onCard("Buy", "Storm Flame"))
        scrollTo(onCard("125", "Storm Flame"))   // on offer: the full price struck through
        tab("Themes")
        scrollTo(onCard("400 gilt", "Obsidian"))
        // A locked theme shows its level requirement.
        scrollTo(hasText("Reach level 3"))
    }

    @Test
    fun aStoreThatFailsToLoadOffersTryAgainWhichRecovers() {
        val p = newPlayer()
        // Every token handed out now is already stale, so no call (nor its refresh) goes through.
        server.accessTokenLifetimeMs = 0
        try {
            signIn(p, awaitProfile = false)
            rule.onNodeWithContentDescription("Emporium").performClick()
            waitForText("Try again")
            waitForText("sign in again", substring = true)   // the server's message
        } finally {
            // The lifetime is restored before Try again so that the retry gets a token that works;
            // finally restores it even when a wait above fails.
            server.accessTokenLifetimeMs = 15 * 60_000L
        }
        rule.onNodeWithText("Try again").performClick()
        // The balance appearing shows that the reload succeeded.
        waitForText("300 gilt")
        gone("Try again")
    }

    @Test
    fun buyingAsksFirstThenSpendsGiltRaisesCountsAndMarksOwned() {
        val p = newPlayer()
        signIn(p)
        openEmporium()
        waitForText("300 gilt")

        // The first attempt is declined, to check that cancelling the dialog spends nothing on the
        // server.
        clickOnCard("Buy", "Laurel Frame")
        waitForText("Buy Laurel Frame?")
        rule.onNodeWithText("Not today").performClick()
        gone("Buy Laurel Frame?")
        assertEquals(300, gilt(p))

        clickOnCard("Buy", "Laurel Frame")
        confirmPurchase()
        // Laurel Frame costs 150, so 300 − 150 = 150.
        waitForText("150 gilt")
        scrollTo(onCard("Owned ✓", "Laurel Frame"))
        assertEquals(1, quantity(p, "frame_laurel"))

        clickOnCard("Buy", "Fifty-Fifty")
        confirmPurchase()
        // Fifty-Fifty costs 25, so 150 − 25 = 125.
        waitForText("125 gilt")
        scrollTo(hasText("You have 1"))
        assertEquals(1, quantity(p, "fifty_fifty"))

        // A held lifeline, freshly loaded, is still for sale and counts up.
        back()
        // Reopening the screen reloads the store, so the count below comes from a fresh load
        // rather than a local update.
        openEmporium()
        waitForText("125 gilt")
        clickOnCard("Buy", "Fifty-Fifty")
        confirmPurchase()
        // 125 − 25 = 100.
        waitForText("100 gilt")
        scrollTo(hasText("You have 2"))
        assertEquals(2, quantity(p, "fifty_fifty"))

        tab("Themes")
        clickOnCard("Buy", "Obsidian")
        confirmPurchase()
        // Obsidian costs 400 against the 100 held, so the refusal is shown and the balance stays
        // at 100, both on screen and on the server.
        waitForText("Not enough gilt — Obsidian costs 400 and you have 100.")
        waitForText("100 gilt")
        assertEquals(100, gilt(p))
    }

    @Test
    fun themesAreAppliedAndCosmeticsWornOrPutAwayAndTheCardStyled() {
        val p = newPlayer()
        repeat(2) { playPerfectRound(p) }   // level 3: Emerald opens
        buy(p, "frame_laurel")
        signIn(p)
        waitForText(p.name)
        openEmporium()

        tab("Themes")
        clickOnCard("Apply", "Emerald")
        says("Wearing the Emerald theme.")
        // The local theme id is polled because it can be written after the message has shown.
        rule.waitUntil(10_000) { runBlocking { ServiceLocator.settingsStore.themeId.first() } == "emerald" }
        scrollTo(hasText("Wearing it now"))

        tab("Store")
        clickOnCard("Apply", "Laurel Frame")
        says("Wearing Laurel Frame.")
        // Frames are checked in the server's equipped slots. After Put away, the frame key is
        // absent altogether rather than set to null.
        assertEquals("frame_laurel", equipped(p).getString("frame"))
        clickOnCard("Put away", "Laurel Frame")
        says("Laurel Frame put away.")
        assertFalse(equipped(p).has("frame"))

        tab("Card")
        // The Card tab sets the card's background and frame, and clearing a choice removes its key
        // from the server's slots.
        click("Emerald")
        says("Card background set.")
        assertEquals("emerald", equipped(p).getString("cardTheme"))
        click("Theme's own")
        says("Card background cleared.")
        assertFalse(equipped(p).has("cardTheme"))
        click("Laurel Frame")
        says("Card frame set.")
        waitForText("\uD83C\uDF3F")   // the laurel's emblem on the card
        // The card frame that was set is checked in the app's local slots, and the clearing below
        // is checked on the server.
        assertEquals("frame_laurel", appEquipped()["cardFrame"])
        click("No frame")
        says("Card frame cleared.")
        assertFalse(equipped(p).has("cardFrame"))
    }

    @Test
    fun titlesAreWornAndPutAwayWithANoteWhenThereAreNone() {
        val p = newPlayer()
        signIn(p)
        openEmporium()
        tab("Titles")
        // With no achievements yet, the tab shows a note instead of title cards.
        waitForText("Earn titles by unlocking achievements", substring = true)
        back()
        // Home's Daily Challenge showing marks the store screen as left.
        waitForText("Daily Challenge")

        // A perfect round earns the first_round achievement, and its title is First Steps.
        playPerfectRound(p)
        openEmporium()
        tab("Titles")
        waitForText("“First Steps”")
        clickOnCard("Wear", "“First Steps”")
        says("Wearing “First Steps”.")
        scrollTo(onCard("Put away", "“First Steps”"))
        assertEquals("first_round", equipped(p).getString("titleKey"))
        back()
        waitForText("“First Steps”")   // the quote on the home card

        openEmporium()
        tab("Titles")
        // Titles load beside the store: wait for the worn one's card.
        rule.waitUntil(10_000) { rule.onAllNodes(onCard("Put away", "“First Steps”")).fetchSemanticsNodes().isNotEmpty() }
        clickOnCard("Put away", "“First Steps”")
        says("Title put away.")
        assertFalse(equipped(p).has("title"))
        // The title must be gone from both the server's slots and the local cache.
        assertNull(appEquipped()["title"])
    }

    @Test
    fun themePickerWearsUnlockedThemesAndTheIconAndServerFollow() {
        val p = newPlayer()
        repeat(4) { playPerfectRound(p) }   // level 4 and 420 gilt
        buy(p, "obsidian")
        signIn(p)
        waitForText(p.name)
        rule.onNodeWithContentDescription("Settings").performClick()
        waitForText("Themes")
        rule.onNodeWithText("Themes").performClick()
        waitForText("Wear a theme")

        scrollTo(hasText("Ruby") and hasText("Reach level 5"))
        rule.onNodeWithText("Ruby").performClick()
        scrollTo(hasText("Ivory & Ink") and hasText("From the Gilded Emporium"))
        rule.onNodeWithText("Ivory & Ink").performClick()
        // Ruby is locked for a level 4 player, and Ivory & Ink was never bought, so neither click
        // moves the theme off gilded.
        assertEquals("gilded", runBlocking { ServiceLocator.settingsStore.themeId.first() })

        scrollTo(hasText("Obsidian"))
        rule.onNodeWithText("Obsidian").performClick()
        // Obsidian was bought above, so clicking it wears it. The server's themeId is polled
        // because the save is asynchronous.
        scrollTo(hasText("Obsidian") and hasText("Wearing it now"))
        rule.waitUntil(10_000) { profile(p).getJSONObject("user").optString("themeId") == "obsidian" }
        val pm = rule.activity.packageManager
        // Each launcher alias is named after a theme. The worn theme's alias is enabled and the
        // Gilded alias is disabled.
        fun state(alias: String) = pm.getComponentEnabledSetting(ComponentName(rule.activity, "app.baseline.launcher.$alias"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("Obsidian"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("Gilded"))
    }

    @Test
    fun theWornSoundPackChangesFeedbackAndTheWornFrameShowsOnTheCard() {
        val p = newPlayer()
        buy(p, "soundpack_hush")
        buy(p, "frame_flame")
        signIn(p)
        // The private pool field is read by reflection so that its Robolectric shadow can report
        // which sound resources were played.
        val pool = Feedback::class.java.getDeclaredField("pool").apply { isAccessible = true }
            .get(ServiceLocator.feedback) as SoundPool
        val sounds = shadowOf(pool)
        // Before the pack is worn, a tap plays the default tick and not the pack's.
        ServiceLocator.feedback.optionTap()
        assertTrue(sounds.wasResourcePlayed(R.raw.fx_tick))
        assertFalse(sounds.wasResourcePlayed(R.raw.fx_hush_tick))

        openEmporium()
        clickOnCard("Apply", "Hush Sound Pack")
        says("Wearing Hush Sound Pack.")
        // The pack takes effect asynchronously, so each poll taps again until the pack's tick has
        // been played.
        rule.waitUntil(10_000) {
            ServiceLocator.feedback.optionTap()
            sounds.wasResourcePlayed(R.raw.fx_hush_tick)
        }

        clickOnCard("Apply", "Flame Frame")
        says("Wearing Flame Frame.")
        assertEquals("frame_flame", appEquipped()["frame"])   // what the home card reads
        tab("Card")
        waitForText("\uD83D\uDD25")   // the flame's emblem on the card
    }

    // ── rules the view model rests on ──

    @Test
    fun onlyOnePurchaseRunsAtATime() {
        val p = newPlayer()
        signIn(p)
        val vm = EmporiumViewModel(ServiceLocator.storeRepository)
        // A view model made outside the screen: its replies land on the main looper, which is run here.
        fun settle(done: () -> Boolean) = rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); done() }
        // Waits for the first load so that items holds the catalogue.
        settle { vm.state.value.items.isNotEmpty() }
        val items = vm.state.value.items
        vm.buy(items.first { it.key == "fifty_fifty" })
        // This second buy is made while the first is still pending, so the view model drops it.
        vm.buy(items.first { it.key == "moment_more" })
        // 300 − 25 = 275, which means only the Fifty-Fifty was charged; buyingKey goes back to
        // null once the purchase is done.
        settle { vm.state.value.buyingKey == null && vm.state.value.gilt == 275 }
        assertEquals(1, vm.state.value.items.first { it.key == "fifty_fifty" }.quantity)
        // The server never received the second purchase.
        assertEquals(0, quantity(p, "moment_more"))
        assertEquals(275, gilt(p))
    }
}
