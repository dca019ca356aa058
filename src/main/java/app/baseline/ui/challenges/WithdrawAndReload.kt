/*
 * Asks the meta repository to withdraw the challenge by its id. On success it reloads the list
 * into challenges; on error it stores the message in error.
 */
package app.baseline.ui.challenges

import androidx.compose.runtime.MutableState

import app.baseline.data.ServiceLocator
import app.baseline.data.dto.ChallengeDto
import app.baseline.util.ApiResult

internal suspend fun withdrawAndReload(
    dto: ChallengeDto,
    challenges: MutableState<List<ChallengeDto>?>,
    error: MutableState<String?>,
) {
    when (val withdrawn = ServiceLocator.metaRepository.withdrawChallenge(dto.id)) {
        is ApiResult.Success -> loadChallenges(challenges, error)
        is ApiResult.Error -> error.value = withdrawn.message
    }
}
