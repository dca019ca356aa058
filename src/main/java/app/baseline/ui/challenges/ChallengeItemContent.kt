/*
 * Renders row i of a lazy list as a ChallengeCard. The play callback is passed straight through,
 * and a withdraw request becomes a write to the shared withdrawing state.
 */
package app.baseline.ui.challenges

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.baseline.data.dto.ChallengeDto

private class ChallengeItemContent(
    private val items: List<ChallengeDto>,
    private val onPlay: (String) -> Unit,
    private val withdrawing: MutableState<ChallengeDto?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // items[i] throws if i is outside the bounds of items.
        val dto = items[i]
        // Marks the chosen challenge as pending withdrawal
        val onWithdraw = remember { { it: ChallengeDto -> withdrawing.value = it } }
        ChallengeCard(dto, onPlay, onWithdraw)
    }
}
