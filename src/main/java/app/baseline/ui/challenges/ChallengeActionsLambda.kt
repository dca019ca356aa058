package app.baseline.ui.challenges

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.baseline.data.dto.ChallengeDto

import kotlinx.coroutines.CoroutineScope

/**
 * Composable lambda object that forwards its captured scope, challenge and shared states to
 * challengeActions each time it is invoked.
 */
private class ChallengeActionsLambda(
    private val scope: CoroutineScope,
    private val dto: ChallengeDto,
    private val challenges: MutableState<List<ChallengeDto>>,
    private val error: MutableState<String?>,
    private val withdrawing: MutableState<ChallengeDto?>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        challengeActions(scope, dto, challenges, error, withdrawing)
    }
}
