package app.baseline.party

import app.baseline.data.ServiceLocator
import app.baseline.ui.party.PartyViewModel
import app.baseline.ui.party.PartyViewModel.Phase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules and error paths PartyViewModel rests on. */
class PartyRulesTest : PartyTestBase() {

    private fun model() = PartyViewModel(ServiceLocator.partyRepository, ServiceLocator.profileRepository, ServiceLocator.topicRepository)

    private fun PartyViewModel.await(what: String, ok: (PartyViewModel.UiState) -> Boolean) =
        try {
            // waitForIdle lets pending state updates land on each poll; a timeout reports the last
            // state seen.
            rule.waitUntil(10_000) { rule.waitForIdle(); ok(state.value) }
        } catch (e: Throwable) {
            throw AssertionError("$what: ${state.value}", e)
        }

    /** Time for an answer from the server to land, were a request sent. */
    private fun settle() {
        Thread.sleep(300)
        rule.waitForIdle()
    }

    @Test
    fun codesAreCleanedABadLinkOnlyWarnsAndARefusedStartCanBeRetried() {
        val guest = newPlayer()
        signIn(newPlayer())
        val vm = model()
        // Lowercase letters are upper-cased, the digit and dash dropped, and the code kept to four
        // letters: "ab1c-de" gives "ABCD".
        vm.onCodeInput("ab1c-de")
        assertEquals("ABCD", vm.state.value.codeInput)
        // A link with too short a code only sets a notice; the phase stays ENTRY.
        vm.onScanned("quizzie://party/ab")
        assertEquals("That doesn't look like a Quizzie party code.", vm.state.value.notice)
        assertEquals(Phase.ENTRY, vm.state.value.phase)

        val code = newCode()
        // A lowercase code in the link is still accepted and joined as the upper-case code.
        vm.onScanned("quizzie://party/${code.lowercase()}")
        vm.await("joined") { it.phase == Phase.LOBBY && it.lobby != null && it.isHost }
        assertEquals(code, vm.state.value.code)
        // Alone in the party: the server refuses, and the refusal frees Start for a later try.
        vm.start()
        vm.await("refused") { it.notice == "You need at least two players to start." }
        // A second player makes canStart true, so the same model's Start can be tried again.
        apiJoin(guest, code)
        vm.await("two players") { it.lobby?.canStart == true }
        vm.start()
        vm.await("started") { it.phase == Phase.PREPARING }
        vm.leave()
    }

    @Test
    fun oneAnswerPerQuestionOneReportPerRevealAndLeavingStopsTheStream() = withQuickParty {
        val me = newPlayer()
        val guest = newPlayer()
        signIn(me)
        val code = newCode()
        val vm = model()
        vm.onCodeInput(code)
        vm.join()
        vm.await("host") { it.isHost && it.lobby != null }
        apiJoin(guest, code)
        vm.await("two players") { it.lobby?.canStart == true }
        vm.start()
        vm.await("question") { it.phase == Phase.QUESTION }
        vm.answer(2)
        // Only the first answer to a question counts: myPick and the revealed pick stay 2.
        vm.answer(0)
        api.post("api/party/$code/answer", guest.token, JSONObject().put("questionIndex", 0).put("answerIndex", 1))
        vm.await("reveal") { it.phase == Phase.REVEAL }
        assertEquals(2, vm.state.value.myPick)
        assertEquals(2, vm.state.value.myReveal?.answerIndex)

        // A second report while the first is on its way, or once the question is void, is not sent:
        // the server would refuse it with "That question has already been set aside."
        vm.report()
        // Sent at once, while the first report is still pending; it must not reach the server.
        vm.report()
        vm.await("voided") { it.reveal?.voided == true && !it.reporting }
        settle()
        assertNotEquals("That question has already been set aside.", vm.state.value.notice)
        vm.noticeShown()
        // The question is already voided, so this report sends nothing and no notice appears.
        vm.report()
        settle()
        assertNull(vm.state.value.notice)

        vm.leave()
        // Were the stream reopened after leaving, the server would answer it with "closed".
        passTime(2_000)
        // After leaving and time passing, the model must still be at ENTRY with no code.
        assertEquals(Phase.ENTRY, vm.state.value.phase)
        assertNull(vm.state.value.code)
    }
}
