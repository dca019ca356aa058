/*
 * Wraps the cancel-duel button as a composable lambda object. The object holds the coroutine
 * scope, the target challenge and the three shared states, and passes them all to challengeActions
 * when invoked.
 */
package app.baseline.ui.challenges

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.baseline.data.dto.ChallengeDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ChallengeActionsLambda(
    private val scope: CoroutineScope,
    private val dto: ChallengeDto,
    private val challenges: MutableState<List<ChallengeDto>?>,
    private val error: MutableState<String?>,
    private val withdrawing: MutableState<ChallengeDto?>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        challengeActions(scope, dto, challenges, error, withdrawing)
    }
}

/** The cancel dialog's confirm button: clears the pending duel, then withdraws it and reloads. */
@Composable
private fun challengeActions(
    scope: CoroutineScope,
    dto: ChallengeDto,
    challenges: MutableState<List<ChallengeDto>?>,
    error: MutableState<String?>,
    withdrawing: MutableState<ChallengeDto?>,
) {
    // withdrawing is cleared before the coroutine starts, but dto was captured already, so the
    // withdraw still targets the chosen challenge. The network work runs in scope, not inside the
    // click handler.
    Button(onClick = {
        withdrawing.value = null
        scope.launch { withdrawAndReload(dto, challenges, error) }
    }) { Text("Cancel duel") }
}
